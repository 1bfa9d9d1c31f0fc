/*
 * Turns three JSON feed layouts into Feed objects of keyed, priced items, and estimates usage cost
 * from a price object.
 */
package com.vellalix.dijiaqu

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Locale.US keeps a dot separator; six decimals are then stripped of trailing zeros and dot, so
 * 2.5 gives "2.5" and 3.0 gives "3".
 */
fun fmt(x: Double) = "%.6f".format(Locale.US, x).trimEnd('0').trimEnd('.')
fun usd(x: Double) = "$" + fmt(x)

/**
 * Each preset is input, output and cache-hit percent, the order estimate reads.
 */
val usagePresets = listOf(
    listOf("1", "0.2", "0"),
    listOf("10", "2", "0"),
    listOf("100", "20", "50"),
    listOf("500", "50", "80"),
)

fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
/**
 * A missing key or JSON null both give "".
 */
fun JSONObject.str(k: String) = if (isNull(k)) "" else getString(k)

/**
 * The value of i picks the layout (0, 1, otherwise) and the key prefix s:, a: or v:.
 */
fun parse(i: Int, body: String): Feed {
    val root = JSONObject(body)
    val items = when (i) {
        0 -> {
            val plans = root.getJSONObject("plans")
            val c = root.getJSONObject("c")
            plans.keys().asSequence().map { id ->
                val p = plans.getJSONObject(id)
                val u = p.getJSONObject("u")
                val regions = u.keys().asSequence().map { r ->
                    val names = c.getJSONArray(r)
                    val local = p.getJSONObject("r").getJSONArray(r)
                    Region(r, names.getString(0), names.getString(1), u.getDouble(r), local.getString(1) + " " + fmt(local.getDouble(0)))
                }.sortedBy { it.usd }.toList()
                Item("s:$id", p.getString("n"), regions.first().usd, p, regions)
            }.toList()
        }
        1 -> {
            val v = root.getJSONArray("vendors").objects().associateBy { it.getString("id") }
            root.getJSONArray("models").objects().map {
                val vendor = v.getValue(it.getString("vendor"))
                // The "out" price from a "usd" object wins over a plain "usd" number.
                Item("a:${it.getString("id")}", it.getString("name"), it.optJSONObject("usd")?.getDouble("out") ?: it.getDouble("usd"), it, emptyList(), "", vendor.getString("name"), vendor.getString("cur"))
            }
        }
        else -> {
            val c = root.getJSONObject("countries")
            root.getJSONArray("plans").objects().map {
                val regions = it.getJSONArray("loc").objects().map { loc ->
                    val id = loc.getString("cc"); val n = c.optJSONObject(id)
                    // An unknown country code stands in for both names.
                    Region(id, n?.optString("zh") ?: id, n?.optString("en") ?: id, 0.0, loc.str("city"))
                }
                val link = it.getString("link")
                require(link.startsWith("https://"))
                Item("v:${it.getString("id")}", it.getString("provider"), it.getDouble("usd"), it, regions, link, it.str("label"))
            }
        }
    }
    // Throws on an empty feed, a negative or non-finite price, or duplicate keys.
    require(items.isNotEmpty() && items.all { it.usd.isFinite() && it.usd >= 0 } && items.distinctBy { it.key }.size == items.size)
    return Feed(items, root.getString(if (i == 2) "updated" else "date").take(10), root)
}

fun estimate(p: JSONObject?, fields: List<String>): Double? {
    if (p == null || fields.take(2).all { it.isBlank() }) return null
    // Commas count as decimal points, and bad or negative text becomes 0. For fields 100, 20, 50,
    // cached is 50, so the cost is 50·in + 50·cache + 20·out.
    val (input, output, hit) = fields.map { it.replace(',', '.').toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0 }
    val cached = input * hit.coerceAtMost(100.0) / 100
    return ((input - cached) * p.getDouble("in") + cached * p.optDouble("cache", p.getDouble("in")) + output * p.getDouble("out"))
        .takeIf { it.isFinite() }
}
/**
 * True only for a drop of at least 2%: old 10 with now 9.8 is true, and now 9.9 is false.
 */
fun drops(old: Double, now: Double) = old > 0 && now in 0.0..old * .98
