/*
 * Drives the main activity by its visible Chinese labels. Each test taps, types and scrolls
 * through the helpers, then checks which rows show and in what order down the screen. Every test
 * starts from a fresh launch that waits for the failed-feed banner, so the list holds only the
 * bundled rows before the first tap. A failing assertion prints every text on the screen.
 */
package com.vellalix.dijiaqu

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Jobs 2 to 7 through the screen, on the bundled feeds (no server: each fetch fails and the cached
// rows stay).
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private lateinit var app: MainActivity

    @Before fun launch() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { app.shows("暂用缓存") }
    }

    @Test fun plansRegionFiltersAndSortsByThatRegionsPrice() {
        assertTrue(app.texts().toString(), app.inOrder("Gemini Advanced", "Claude Pro", "ChatGPT Plus", "Perplexity Pro"))
        // 全球最低 is the region chip. Choosing Japan drops the plans that have no Japanese price, and
        // each remaining row shows that region's local price.
        app.click("全球最低")
        app.click("日本")
        assertTrue(app.texts().toString(), app.inOrder("Gemini Advanced", "ChatGPT Plus"))
        assertFalse(app.texts().toString(), app.shows("Claude Pro"))
        assertTrue(app.texts().toString(), app.shows("日本 · JPY 3000"))
    }

    @Test fun apiCategoryVendorAndCostSortFromUsage() {
        app.click("API")
        assertTrue(app.texts().toString(), app.inOrder("DeepSeek Chat", "GPT 4o", "Gemini Flash"))
        app.click("图像")
        assertTrue(app.texts().toString(), app.shows("DALL·E 3"))
        assertFalse(app.texts().toString(), app.shows("GPT 4o"))
        app.click("文本")
        // The vendor menu narrows the list to one vendor; the second taps undo that pick before
        // usage is entered.
        app.click("全部厂商")
        app.click("Google")
        assertFalse(app.texts().toString(), app.shows("DeepSeek Chat"))
        app.click("Google")
        app.click("全部厂商")
        // Input-heavy usage makes Gemini Flash the cheapest, an output-heavy preset DeepSeek.
        app.click("测算成本")
        // type finds each field by the label that UsageFieldLabel draws. 1000M input against 1M
        // output makes the input price decide the ranking.
        app.type("输入 M", "1000")
        app.type("输出 M", "1")
        app.click("关闭")
        app.click("最新发布")
        // Switching the sort from newest to monthly cost ascending ranks the rows by their
        // estimate for the usage just typed.
        app.click("月费用 ↑")
        assertTrue(app.texts().toString(), app.inOrder("Gemini Flash", "DeepSeek Chat", "GPT 4o"))
        app.click("测算成本")
        // This preset's hit is "0", so UsagePresetLabel leaves off the percent and the label gives
        // only the input and output millions.
        app.click("1M / 0.2M")
        app.click("关闭")
        assertTrue(app.texts().toString(), app.inOrder("DeepSeek Chat", "Gemini Flash", "GPT 4o"))
        assertFalse(app.shows("月费用 —"))
        app.click("测算成本")
        // Clearing leaves input and output blank, so estimate gives null and each row shows a dash
        // for its monthly cost.
        app.click("清空")
        app.click("关闭")
        assertTrue(app.texts().toString(), app.shows("月费用 —"))
    }

    @Test fun vpsBudgetRamRouteAndDeals() {
        app.click("VPS")
        app.click("月预算")
        // Each pick is tapped again and its menu chip closed before the next filter is tried.
        app.click("≤ \$5")
        assertTrue(app.texts().toString(), app.shows("Tiny Host") && app.shows("Nimbus Cloud") && !app.shows("Iron Metal"))
        app.click("≤ \$5")
        app.click("月预算")
        app.click("内存")
        app.click("≥ 4 GB")
        assertTrue(app.texts().toString(), app.inOrder("Nimbus Cloud", "Iron Metal") && !app.shows("Tiny Host"))
        app.click("≥ 4 GB")
        app.click("内存")
        app.click("线路")
        app.click("BGP")
        assertTrue(app.texts().toString(), app.shows("Iron Metal") && !app.shows("Nimbus Cloud"))
        app.click("BGP")
        app.click("线路")
        app.click("仅促销")
        assertTrue(app.texts().toString(), app.shows("1 项"))
    }

    @Test fun searchUsesAliasesAndSearchesEverywhereNewestFirst() {
        app.click("API")
        app.type("搜模型", "深度求索")
        assertTrue(app.texts().toString(), app.shows("DeepSeek Chat") && !app.shows("GPT 4o"))
        app.type("搜模型", "gpt-4")
        assertTrue(app.texts().toString(), app.shows("GPT 4o") && !app.shows("DeepSeek Chat"))
        // A one-letter query stays in the box while 搜索全部 widens the search from the API tab to
        // every feed.
        app.type("搜模型", "o")
        app.click("搜索全部")
        // Every feed, newest first: the VPS plans of 2026 before GPT 4o of 2024.
        assertTrue(app.texts().toString(), app.inOrder("Nimbus Cloud", "Iron Metal", "GPT 4o"))
    }

    @Test fun detailsOpenAndBackOrCloseReturns() {
        app.click("Claude Pro")
        // Region rows read country, a dot and the local price; the region search typed next keeps
        // only Turkey and hides the US row.
        assertTrue(app.texts().toString(), app.shows("美国 · $ 20") && app.shows("土耳其 · TRY 639.99"))
        app.type("搜索地区", "tur")
        assertFalse(app.texts().toString(), app.shows("美国 · $ 20"))
        @Suppress("DEPRECATION") app.onBackPressed()
        idle()
        assertTrue(app.texts().toString(), app.shows("AI 订阅比价"))
        app.click("VPS")
        app.click("Nimbus Cloud")
        app.click("复制优惠码 SAVE10")
        assertEquals("SAVE10", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // A wheel turn of 5 at x 270, the middle of the 540-pixel screen, scrolls the details so
        // the merchant link is in view before the tap.
        app.pointer(PointerEventType.Scroll, 270f, 600f, Offset(0f, 5f))
        app.click("访问商家官网")
        // The link opens as a started activity whose data is the plan's merchant link, the same
        // one the rules test reads from the feed.
        assertEquals("https://nimbus.example/order/1", org.robolectric.Shadows.shadowOf(app).nextStartedActivity.dataString)
        app.click("关闭")
        assertTrue(app.texts().toString(), app.shows("VPS 比价"))
    }

    @Test fun starSavesAcrossRestarts() {
        app.click("Claude Pro")
        app.click("Save")
        app.click("关闭")
        app.click("收藏")
        assertTrue(app.texts().toString(), app.shows("Claude Pro") && !app.shows("ChatGPT Plus"))
        // A second activity built with the "saved" extra opens straight on the saved tab, and the
        // star set in the first one is still there.
        val again = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("saved", true)).setup().get()
        idle()
        assertTrue(again.shows("我的收藏") && again.shows("Claude Pro"))
    }
}
