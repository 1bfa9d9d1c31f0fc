/*
 * Draws the body of one home list card as a row: a weighted details column, a price column and a
 * star toggle. It reads shared Compose state (page, expansion, sort mode, language, usage and
 * starred keys), so it redraws when any of these change. The three flags prices, server and sub
 * choose which lines and labels appear. Only the star tap writes state: it updates the starred
 * set, saves it to preferences and refreshes the widget.
 */
package com.vellalix.dijiaqu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

// Card body of a home list entry: details on the left, price and star on the right.
internal class CardContent(
    private val item: Item,
    private val activity: MainActivity,
    private val prices: JSONObject?,
    private val dates: Map<String, String>,
    private val server: Boolean,
    private val sub: Boolean,
    private val region: Region?,
    private val detail: JSONObject,
    private val pageState: MutableIntState,
    private val expandedState: MutableState<Boolean>,
    private val sortState: MutableIntState,
    private val enState: MutableState<Boolean>,
    private val usageState: MutableState<List<String>>,
    private val starsState: MutableState<Set<String>>
) : @Composable ColumnScope.() -> Unit {

    // Picks the English or Chinese text depending on the language toggle.
    private fun t(zh: String, en: String): String = if (enState.value) en else zh

    @Composable
    override fun invoke(self: ColumnScope) {
        Row(
            modifier = Modifier.padding(start = 15.dp, end = 2.dp, top = 15.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The monthly cost line needs token prices and page 1, and shows only when the
                // card is expanded or the sort mode is 4. A null estimate prints a dash, not a
                // number.
                if (pageState.intValue == 1 && prices != null &&
                    (expandedState.value || sortState.intValue == 4)) {
                    val usage = estimate(prices, usageState.value)
                    Text(
                        text = t("月费用 ", "Monthly ") + (usage?.let { pretty(it) } ?: "—"),
                        color = blue,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // A blank date leaves out the whole line. Server entries use the posted wording
                // and all others use the released wording.
                val date = item.published(dates)
                if (date.isNotBlank()) {
                    Text(
                        text = t(if (server) "促销发布 " else "发布 ", if (server) "Posted " else "Released ") + date,
                        color = muted,
                        fontSize = 11.sp
                    )
                }
                Text(text = item.title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Subtitle cases: sub shows the region name in the chosen language plus its local
                // name (region!! assumes region is set whenever sub is true). Server shows
                // item.spec(). Otherwise it shows the tag, with " · In <price>" added only when
                // prices exist.
                Text(
                    text = if (sub) "${if (enState.value) region!!.en else region!!.zh} · ${region.local}"
                    else if (server) item.spec() else item.tag +
                            (prices?.let { " · ${t("入 ", "In ") + pretty(it.getDouble("in"))}" } ?: ""),
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
                // Duplicate region ids are dropped before taking three, so ids a, a, b, c, d give
                // labels for a, b, c. A "promo" type adds the deal prefix.
                if (server) Text(
                    text = (if (detail.str("type") == "promo") t("促销 · ", "Deal · ") else "") +
                            item.regions.distinctBy { it.id }.take(3).joinToString { it.label() } +
                            " · ${periodLabel(detail.str("period"), enState.value)}",
                    color = blue,
                    fontSize = 12.sp
                )
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // For sub cards the headline price comes from the region, not from the item.
                Text(text = pretty(if (sub) region!!.usd else item.usd), color = blue, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Unit caption: per month for sub or server cards. Without prices, it shows "/"
                // and the unit read from detail. Otherwise it shows output price per million
                // tokens.
                Text(
                    text = if (sub || server) t("折合每月", "per month")
                    else if (prices == null) "/ " + unit(detail.str("unit"), enState.value)
                    else t("出 / 百万 Token", "Out / 1M"),
                    color = muted,
                    fontSize = 11.sp
                )
            }
            // toggle saves the set with the price and widget line, and assigning the set it
            // returns triggers recomposition.
            Star(starsState.value.contains(item.key)) {
                starsState.value = activity.toggle(item)
            }
        }
    }
}
