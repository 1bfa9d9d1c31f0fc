/*
 * Shows a clear button only while the query is non-empty; pressing it sets the query to "".
 */
package com.vellalix.dijiaqu

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun HomeSearchClearButton(
    queryState: MutableState<String>,
    enState: MutableState<Boolean>
) {
    if (queryState.value.isNotEmpty()) {
        // Keyed on queryState, so the same click lambda survives recompositions until a different
        // state object is passed.
        val clear = remember(queryState) { { queryState.value = "" } }
        IconButton(clear) {
            HomeClearIcon(enState)
        }
    }
}
