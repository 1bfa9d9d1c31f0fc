/*
 * One priced entry, with its USD price and source JSON; regions, url, tag and currency are
 * optional.
 */
package com.vellalix.dijiaqu

import org.json.JSONObject

data class Item(
    val key: String,
    val title: String,
    val usd: Double,
    val raw: JSONObject,
    val regions: List<Region> = emptyList(),
    val url: String = "",
    val tag: String = "",
    val currency: String = "USD"
)
