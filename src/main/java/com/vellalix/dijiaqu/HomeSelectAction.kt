/*
 * Click handler that sets the shared selection to its captured item.
 */
package com.vellalix.dijiaqu

import androidx.compose.runtime.MutableState

class HomeSelectAction(private val item: Item, private val selected: MutableState<Item?>) : () -> Unit {
    override fun invoke() {
        selected.value = item
    }
}
