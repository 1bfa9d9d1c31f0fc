/*
 * Adapts UsagePanel into a lazy-list item, feeding it the current usage list and language flag.
 */
package com.vellalix.dijiaqu

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class HomeUsageSection(private val usage: MutableState<List<String>>, private val en: MutableState<Boolean>) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The callback replaces usage.value wholesale, so whatever list UsagePanel hands back
        // becomes the shared state.
        UsagePanel(en.value, usage.value, { usage.value = it })
    }
}
