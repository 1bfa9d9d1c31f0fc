package com.vellalix.dijiaqu

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before fun server() = StandInServer.start()
    @After fun stop() = StandInServer.stop()

    @Test
    fun launchShowsPlansFromCacheThenFetchedFeeds() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertTrue(activity.shows("AI 订阅比价"))
        assertTrue(activity.shows("ChatGPT Plus"))
        // The fetched feed lowers the Turkish price, and the feeds are stored in the app's files.
        waitFor { activity.shows("TRY 499.99") && java.io.File(activity.filesDir, "subs.json").exists() }
        assertEquals(12.0, activity.cache()[0].rows.first { it.key == "s:chatgpt-plus" }.usd, 0.0)
        // With the server gone, a refresh shows the failed-feed banner and keeps the fetched rows.
        StandInServer.stop()
        activity.click("设置")
        activity.click("立即更新")
        activity.click("订阅")
        waitFor { activity.shows("暂用缓存") }
        assertTrue(activity.shows("TRY 499.99"))
    }
}
