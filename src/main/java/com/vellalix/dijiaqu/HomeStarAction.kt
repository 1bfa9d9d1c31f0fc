/*
 * Click handler that toggles its captured item through the activity and stores the returned star set.
 */
package com.vellalix.dijiaqu

import androidx.compose.runtime.MutableState

class HomeStarAction(private val item: Item, private val activity: MainActivity, private val stars: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        stars.value = activity.toggle(item)
    }
}
