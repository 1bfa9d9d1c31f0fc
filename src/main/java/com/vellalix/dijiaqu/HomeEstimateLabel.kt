/*
 * Supplies the content lambda for a row-scoped slot, such as a button, whose label follows the
 * shared expanded flag.
 */
package com.vellalix.dijiaqu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class HomeEstimateLabel(private val expanded: MutableState<Boolean>, private val en: MutableState<Boolean>) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading expanded.value here makes the label recompose whenever the flag flips.
        Text(if (expanded.value) t(en, "收起估算", "Hide") else t(en, "估算月费", "Estimate"))
    }
}
