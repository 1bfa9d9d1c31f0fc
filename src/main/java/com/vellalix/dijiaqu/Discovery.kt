/*
 * Derives each item's publish day, sorts items newest first and filters them by a free-text query,
 * all by comparing plain strings.
 */
package com.vellalix.dijiaqu

import java.time.LocalDate

import org.json.JSONObject

/**
 * Maps every top-level key to its string value; text that is not a JSON object makes the
 * constructor throw.
 */
fun readDates(text: String): Map<String, String> {
    val json = JSONObject(text)
    return json.keys().asSequence().associateWith(json::getString)
}
// Falls back from releaseDate to publishedAt, then to "since" for "v:" keys or the dates map.
fun Item.published(dates: Map<String, String>): String {
    val text = raw.str("releaseDate").ifBlank { raw.str("publishedAt") }
        .ifBlank {
            if (key.startsWith("v:")) raw.str("since") else dates[key].orEmpty()
        }
    if (text.isEmpty()) return ""
    // Only the first ten characters are parsed, so a full timestamp reduces to its ISO day;
    // unparseable text gives "".
    return runCatching { LocalDate.parse(text.take(10)).toString() }
        .getOrDefault("")
}
/**
 * ISO day strings sort in date order, and undated items give "" and so land last.
 */
fun latest(items: List<Item>, dates: Map<String, String>): List<Item> =
    items.sortedWith(compareByDescending { it.published(dates) })
fun Item.matchesQuery(text: String): Boolean {
    if (text.isBlank()) return true
    val vendor = raw.str("vendor")
    val haystack = listOf(
        title,
        tag,
        key,
        raw.str("model"),
        vendor,
        aliases[vendor].orEmpty(),
        raw.optString("routes"),
        raw.str("virt"),
        raw.str("cpuModel"),
        raw.str("diskType"),
        regions.joinToString(" ") {
            "${it.zh} ${it.en} ${it.local} ${it.id}"
        }
    ).joinToString(" ").lowercase()
        .replace(delimiters, "")
    // Each word must appear as a substring once delimiters are stripped: "gpt-4" becomes "gpt4"
    // and matches "GPT 4o", which is "gpt4o".
    return text.trim().lowercase().split(Regex("\\s+")).all {
        it.replace(delimiters, "") in haystack
    }
}
// Everything that is not a letter or digit is ignored when matching.
private val delimiters = Regex("[^\\p{L}\\p{N}]+")
// Chinese vendor names, so a search in either language finds the vendor.
private val aliases = mapOf(
    "openai" to "ChatGPT",
    "minimax" to "海螺",
    "deepseek" to "深度求索",
    "moonshot" to "月之暗面",
    "zhipu" to "智谱",
    "google" to "谷歌",
    "qwen" to "阿里 通义 千问",
    "bytedance" to "字节 豆包"
)
