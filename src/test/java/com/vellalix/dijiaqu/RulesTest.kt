/*
 * Calls the feed parser and the rule functions directly, with no activity or server. Each test
 * instance parses the three bundled asset files once, and item looks up a row by its key across
 * all of them. Keys carry their feed's letter (s, a or v), so one lookup serves every layout.
 */
package com.vellalix.dijiaqu

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules that the jobs rest on: feed layouts, search, cost estimate, drop threshold, newest first.
class RulesTest {
    /**
     * The index i that files gives each name is what parse takes as the layout, so feeds[0] is
     * read as subscriptions, feeds[1] as API prices and feeds[2] as VPS plans, as the tests below
     * assume.
     */
    private val feeds = files.mapIndexed { i, name -> parse(i, File("src/main/assets/$name").readText()) }
    /**
     * first throws when no row has the key, so a renamed key fails the test here rather than at an
     * assertion.
     */
    private fun item(key: String) = feeds.flatMap { it.rows }.first { it.key == key }

    @Test fun parseReadsEachLayout() {
        val plus = item("s:chatgpt-plus")
        assertEquals(13.2, plus.usd, 0.0)
        assertEquals(listOf("TR", "JP", "US"), plus.regions.map { it.id })
        assertEquals("TRY 549.99", plus.regions[0].local)
        assertEquals("2026-12-20", feeds[0].day)
        val gpt = item("a:gpt-4o")
        assertEquals(10.0, gpt.usd, 0.0)
        assertEquals("OpenAI" to "USD", gpt.tag to gpt.currency)
        assertEquals(0.04, item("a:dall-e-3").usd, 0.0)
        assertEquals("CNY", item("a:deepseek-chat").currency)
        val nimbus = item("v:nimbus-1")
        assertEquals("https://nimbus.example/order/1" to "Starter", nimbus.url to nimbus.tag)
        assertEquals(listOf("美国" to "Los Angeles", "日本" to "Tokyo"), nimbus.regions.map { it.zh to it.local })
        assertEquals("2026-12-22", feeds[2].day)
    }

    @Test fun parseRejectsMalformedBodies() {
        val vps = File("src/main/assets/vps.json").readText()
        val api = File("src/main/assets/api.json").readText()
        // Each body breaks one rule: it is not JSON, a subscription feed has empty sections, one
        // model is renamed to another's id so the id appears twice, a price is negative, or a
        // merchant link drops to plain http. parse must throw on every one, and the first 40
        // characters name the failing case.
        for ((i, body) in listOf(
            0 to "<html>502</html>",
            0 to """{"date": "2026-12-20", "c": {}, "plans": {}}""",
            1 to api.replace("\"gemini-flash\"", "\"gpt-4o\""),
            1 to api.replace("\"usd\": 0.04", "\"usd\": -1"),
            2 to vps.replace("https://tiny.example", "http://tiny.example"),
        )) assertThrows(body.take(40), Exception::class.java) { parse(i, body) }
    }

    @Test fun searchMatchesAliasesAcrossDelimitersAndEveryWord() {
        assertTrue(item("a:deepseek-chat").matchesQuery("深度求索"))
        assertTrue(item("a:gpt-4o").matchesQuery("gpt-4"))
        assertTrue(item("a:gpt-4o").matchesQuery("  OpenAI   4o "))
        // Each word must match on its own: "openai" does, "image" does not, so the row is
        // rejected; the blank query at the end matches every row.
        assertFalse(item("a:gpt-4o").matchesQuery("openai image"))
        assertTrue(item("v:nimbus-1").matchesQuery("tokyo cn2gia"))
        assertTrue(item("s:claude-pro").matchesQuery("土耳其"))
        assertTrue(item("s:claude-pro").matchesQuery(" "))
    }

    @Test fun estimateCountsCachedInputAndReadsLooseNumbers() {
        val gpt = JSONObject("""{"in": 2.5, "out": 10, "cache": 1.25}""")
        // Worked: half of the 100M input at 2.5 plus the cached half at 1.25 gives 187.5, and 20M
        // output at 10 gives 200, so 387.5 in all.
        assertEquals(387.5, estimate(gpt, listOf("100", "20", "50"))!!, 1e-9)
        // "1,5" is read as 1.5 and a negative hit as 0%, so 1.5 × 2.5 + 1 × 10; next, a blank
        // output counts as 0 and a hit over 100 as 100%, so the whole 1M input is priced at the
        // cache rate of 1.25.
        assertEquals(3.75 + 10.0, estimate(gpt, listOf("1,5", "1", "-5"))!!, 1e-9)
        assertEquals(1.25, estimate(gpt, listOf("1", "", "300"))!!, 1e-9)
        // With no cache price the hit percent is ignored, so 1 × 1 + 1 × 4. The result is null
        // when both input and output are blank, or when there is no price object.
        assertEquals(1.0 + 4.0, estimate(JSONObject("""{"in": 1, "out": 4}"""), listOf("1", "1", "50"))!!, 1e-9)
        assertNull(estimate(gpt, listOf("", " ", "50")))
        assertNull(estimate(null, listOf("1", "1", "0")))
    }

    @Test fun dropsNeedAtLeastTwoPercent() {
        // 9.8 is exactly 2% under 10 and counts; 9.81 is 1.9% under and does not. A zero old price
        // or a negative new price never counts as a drop.
        assertTrue(drops(10.0, 9.8))
        assertFalse(drops(10.0, 9.81))
        assertFalse(drops(0.0, 0.0))
        assertFalse(drops(10.0, -1.0))
    }

    @Test fun latestPutsNewestFirstAndUndatedLast() {
        val dates = mapOf("s:claude-pro" to "2023-09-07T12:00:00Z", "s:perplexity-pro" to "soon")
        // Traced: the two rows that carry their own dates and the one dated through the map sort
        // newest first. "soon" is not a readable date, so that row and the row with no date
        // follow, in the order they were given.
        val order = latest(listOf("s:perplexity-pro", "s:claude-pro", "a:gemini-flash", "v:nimbus-1", "a:gpt-4o").map(::item), dates)
        assertEquals(listOf("v:nimbus-1", "a:gpt-4o", "s:claude-pro", "s:perplexity-pro", "a:gemini-flash"), order.map { it.key })
        // published cuts a full timestamp down to its day, and gives an empty string when the text
        // is not a date.
        assertEquals("2023-09-07", item("s:claude-pro").published(dates))
        assertEquals("", item("s:perplexity-pro").published(dates))
    }
}
