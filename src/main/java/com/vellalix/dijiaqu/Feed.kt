/*
 * Holds the parsed item rows together with a day string and the source JSON.
 */
package com.vellalix.dijiaqu

import org.json.JSONObject

data class Feed(val rows: List<Item>, val day: String, val raw: JSONObject)
