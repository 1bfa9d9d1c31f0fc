/*
 * Draws one home-list entry as a clickable white card with 18dp corners. It picks the item at
 * index, chooses a region entry and reads the "usd" JSON object. It derives two card-kind flags from
 * the item key and passes all of this, with the shared states, to CardContent. Tapping the
 * card runs a HomeSelectAction built from the item and the selected state.
 */
package com.vellalix.dijiaqu

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable
fun LazyItemScope.HomeItemContent(
    index: Int,
    items: List<Item>,
    global: Boolean,
    pageState: MutableIntState,
    region: MutableState<String>,
    selected: MutableState<Item?>,
    activity: MainActivity,
    dates: Map<String, String>,
    expandedState: MutableState<Boolean>,
    starsState: MutableState<Set<String>>,
    sortState: MutableIntState,
    enState: MutableState<Boolean>,
    usageState: MutableState<List<String>>
) {
    // Assumes index is within items; otherwise this throws IndexOutOfBoundsException.
    val item = items[index]
    val row = item.raw
    // On the first page with a region chosen, show that region's entry; otherwise the first one.
    val city = if (global || pageState.intValue != 0 || region.value == "") item.regions.firstOrNull() else item.regions.first { it.id == region.value }
    // optJSONObject gives null when "usd" is missing or not an object, so priceObj may be null
    // downstream.
    val priceObj = row.optJSONObject("usd")
    // The card kind is chosen by key prefix: a key like "s:x" sets sub, "v:x" sets server, and any
    // other key leaves both false.
    val sub = item.key.startsWith("s:")
    val server = item.key.startsWith("v:")
    // Keyed on item, so recomposing the same item reuses one handler, and a new item gets a fresh
    // one.
    val pick = remember(item) { HomeSelectAction(item, selected) }
    Card(Modifier.fillMaxWidth().clickable(onClick = pick), RoundedCornerShape(18.dp), CardDefaults.cardColors(Color.White)) {
        CardContent(item, activity, priceObj, dates, server, sub, city, row, pageState, expandedState, sortState, enState, usageState, starsState)(this)
    }
}
