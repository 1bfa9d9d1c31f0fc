/*
 * One region of an item, with two names, a USD price and local text.
 */
package com.vellalix.dijiaqu

data class Region(val id: String, val zh: String, val en: String, val usd: Double, val local: String)
