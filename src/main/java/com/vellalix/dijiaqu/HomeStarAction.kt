/*
 * Click handler that forwards its captured item, the activity and the shared star set to star.
 */
package com.vellalix.dijiaqu

import androidx.compose.runtime.MutableState

class HomeStarAction(private val m: Item, private val activity: MainActivity, private val stars: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        star(activity, stars, m)
    }
}
