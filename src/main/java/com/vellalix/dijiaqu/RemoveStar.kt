/*
 * Removes one id from the starred set, saves the new set under "saved", then refreshes the widget.
 */
package com.vellalix.dijiaqu

import androidx.compose.runtime.MutableState

private class RemoveStar(
    private val id: String,
    private val activity: MainActivity,
    private val starsState: MutableState<Set<String>>
) : () -> Unit {

    override fun invoke() {
        starsState.value = starsState.value - id
        activity.prefs.edit().putStringSet("saved", starsState.value).apply()
        activity.refreshWidget()
    }
}
