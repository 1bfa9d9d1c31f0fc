/*
 * Runs the periodic sync, the comparison against saved prices and the cached-feed fallback on
 * Robolectric's application and notification manager. save writes the prefs that the comparison
 * reads: the set of saved keys, the last-seen price under the row's key, and the alerts switch.
 * pass moves the clock only after the worker has released lock, so each retry or period is timed
 * from a finished run.
 */
package com.vellalix.dijiaqu

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.NetworkType
import androidx.work.WorkManager
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer

// Job 9: the six-hourly sync, its retries and the price-drop alert.
@RunWith(RobolectricTestRunner::class)
class WorkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val data = System.getProperty("server.data")
    private val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val subs = File(app.filesDir, "subs.json")

    @After fun stop() {
        StandInServer.stop()
        System.setProperty("server.data", data)
    }

    /** Saves ChatGPT Plus as last seen at price, with alerts on or off. */
    private fun save(price: String, alerts: Boolean) =
        app.prefs.edit().putStringSet("saved", setOf("s:chatgpt-plus")).putString("s:chatgpt-plus", price).putBoolean("alerts", alerts).commit()

    /** Lets a running sync end, then runs the main looper through the given seconds and lets a started sync end. */
    private fun pass(seconds: Long) {
        // Waiting until lock is free keeps the clock from moving while a sync is still under way.
        waitFor { !lock.isLocked }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        // The sleep gives a run that the advanced looper time has just started time to finish on
        // its own thread.
        Thread.sleep(300)
        idle()
    }

    @Test fun launchSchedulesTheSixHourlyWorkOnce() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val request = WorkManager.getInstance(app).request("prices")!!
        assertEquals(PriceWorker::class.java, request.workerClass)
        assertEquals(Duration.ofHours(6).toMillis(), request.intervalMillis)
        assertEquals(NetworkType.CONNECTED, request.constraints.requiredNetworkType)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // A second launch keeps the same unique request named "prices" instead of replacing it.
        assertSame(request, WorkManager.getInstance(app).request("prices"))
    }

    @Test fun workerStoresTheFeedsAndAlertsOnASavedDrop() {
        StandInServer.start()
        save("13.2", true)
        app.schedule()
        // The saved 13.2 against the served 12 is a drop of about 9%, over the 2% threshold, so
        // notification 71 is posted.
        waitFor { notes.getNotification(71) != null }
        val note = notes.getNotification(71).extras
        assertEquals("收藏降价提醒 · 1", note.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("ChatGPT Plus  $13.2 → $12", note.getCharSequence(Notification.EXTRA_TEXT))
        assertTrue(files.all { File(app.filesDir, it).exists() })
        // The last-seen price is overwritten with the new one, which keeps the same drop from
        // alerting again.
        assertEquals("12.0", app.prefs.getString("s:chatgpt-plus", null))
    }

    @Test fun compareAlertsOnlyWithAlertsAndNotificationsOnAndOncePerDrop() {
        val feeds = app.cache()
        save("20", false)
        // The bundled 13.2 against a saved 20 is a drop, but with alerts off nothing is posted.
        app.compare(feeds)
        assertNull(notes.getNotification(71))
        save("20", true)
        notes.setNotificationsEnabled(false)
        app.compare(feeds)
        assertNull(notes.getNotification(71))
        notes.setNotificationsEnabled(true)
        // The price is saved again, so this compare starts from 20 once more.
        save("20", true)
        app.compare(feeds)
        assertEquals(1, notes.allNotifications.size)
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // The stored price is now the current one, so this compare finds no drop and posts
        // nothing.
        app.compare(feeds)
        assertNull(notes.getNotification(71))
    }

    @Test fun cacheFallsBackToTheBundledFeeds() {
        // Each file is judged on its own: the missing subscription file and the cut-short API file
        // both give the bundled prices that the rules test reads.
        File(app.filesDir, "api.json").writeText("{")
        File(app.filesDir, "vps.json").writeText(File(data, "vps.prices.example/app/v1/plans.json").readText())
        val feeds = app.cache()
        assertEquals(13.2, feeds[0].rows.first { it.key == "s:chatgpt-plus" }.usd, 0.0)
        assertEquals(10.0, feeds[1].rows.first { it.key == "a:gpt-4o" }.usd, 0.0)
        assertEquals(3.0, feeds[2].rows.first { it.key == "v:nimbus-1" }.usd, 0.0)
    }

    @Test fun workerRetriesAFailedFeedTwiceThenWaitsForTheNextPeriod() {
        StandInServer.start()
        // Only the subscription feed is served, so the API and VPS feeds fail each time.
        val only = Files.createTempDirectory("server").toFile()
        File(data, "prices.example/alerts/prices.json").copyTo(File(only, "prices.example/alerts/prices.json"))
        System.setProperty("server.data", only.path)
        app.schedule()
        waitFor { subs.exists() }
        // The backoff starts at 30 s and doubles. 5 s before each retry time the file is still
        // gone, and 5 s after it the file is there again. The subscription feed is stored on each
        // run even though the other two feeds fail.
        for (backoff in listOf(30L, 60L)) {
            subs.delete()
            pass(backoff - 5)
            assertFalse(subs.exists())
            pass(10)
            waitFor { subs.exists() }
        }
        subs.delete()
        // After the two retries no run comes within an hour; the next run comes only with the
        // six-hour period.
        pass(Duration.ofHours(1).seconds)
        assertFalse(subs.exists())
        pass(Duration.ofHours(6).seconds)
        waitFor { subs.exists() }
    }
}
