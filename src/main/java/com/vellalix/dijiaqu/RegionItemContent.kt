/*
 * Draws row i of a region list: the name in the chosen language plus its local label, paired with
 * its usd price formatted by usd.
 */
package com.vellalix.dijiaqu

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RegionItemContent(
    private val items: List<Region>,
    private val en: Boolean
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val r = items[i]
        val text = if (en) r.en else r.zh
        PairRow("$text · ${r.local}", usd(r.usd))
    }
}
