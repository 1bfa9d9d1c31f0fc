/*
 * Opens the settings page in each test, with the test server running, and checks what each control
 * writes to the prefs or starts. The server.data property names the directory the server answers
 * from. One test points it elsewhere, so it is read when the class is built and put back after
 * each test.
 */
package com.vellalix.dijiaqu

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer

// Job 8, the settings page: language, price alerts and the update check against the stand-in server.
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val data = System.getProperty("server.data")
    private lateinit var app: MainActivity

    @Before fun launch() {
        StandInServer.start()
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app.click("设置")
    }

    @After fun stop() {
        StandInServer.stop()
        System.setProperty("server.data", data)
    }

    @Test fun languageSwitchesTheWholeScreenAndIsKept() {
        app.click("切换至 English")
        // One tap switches every label to English, tabs included, and keeps the choice under "en"
        // in the prefs.
        assertTrue(app.texts().toString(), app.shows("Settings") && app.shows("Price alerts") && app.shows("API") && !app.shows("设置"))
        assertTrue(app.prefs.getBoolean("en", false))
        app.click("Plans")
        assertTrue(app.texts().toString(), app.shows("AI subscriptions"))
    }

    @Test fun feedDatesAndLinks() {
        // The days of the feeds that the server served.
        waitFor { app.inOrder("订阅数据", "2026-12-24", "上次全量核价", "2026-12-19") }
        // Earlier started activities are cleared, so nextStartedActivity returns the one that each
        // link tap opens.
        shadowOf(app).clearNextStartedActivities()
        app.click("隐私政策")
        assertEquals("https://about.vendor.example/privacy/", shadowOf(app).nextStartedActivity.dataString)
        app.click("pricewatch.example")
        assertEquals("https://app.example/", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun alertsSwitchAsksForNotificationsAndKeepsTheAnswer() {
        val switch = app.nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        shadowOf(app).clearNextStartedActivities()
        app.tap(switch)
        // Tapping the switch only asks for the notification permission; the pref stays off until
        // the answer comes.
        assertFalse(app.prefs.getBoolean("alerts", false))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), app.answerPermissions(false))
        assertTrue(app.shows("请在系统设置中允许通知"))
        // With true as the default, this proves that the denial wrote false, not merely that the
        // key is missing.
        assertFalse(app.prefs.getBoolean("alerts", true))
        app.tap(switch)
        app.answerPermissions(true)
        assertTrue(app.prefs.getBoolean("alerts", false))
    }

    @Test fun updateCheckOpensTheDownloadPageOnlyWhenNewer() {
        shadowOf(app).clearNextStartedActivities()
        // 1.2 is the app's own version name in the button label. The server's version file reports
        // a newer code, so the download page opens.
        app.click("检查更新 · 1.2")
        waitFor { app.shows("有新版本") }
        assertEquals("https://updates.example/android/", shadowOf(app).nextStartedActivity.dataString)
        // The same version code as the app's own.
        val same = Files.createTempDirectory("server").toFile()
        File(same, "updates.example/android").mkdirs()
        File(same, "updates.example/android/version.json").writeText("""{"versionCode": 12}""")
        System.setProperty("server.data", same.path)
        // The server now answers from a directory that holds only a version file with code 12, so
        // this check finds nothing newer.
        app.click("检查更新 · 1.2")
        waitFor { app.shows("已是最新版") }
        assertNull(shadowOf(app).nextStartedActivity)
        StandInServer.stop()
        // With the server stopped the check fails, and no page opens.
        app.click("检查更新 · 1.2")
        waitFor { app.shows("更新服务暂不可用") }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
