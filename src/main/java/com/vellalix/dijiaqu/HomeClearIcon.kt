/*
 * Draws the Close icon, with a content description from t, used inside the search
 * clear button.
 */
package com.vellalix.dijiaqu

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun HomeClearIcon(enState: MutableState<Boolean>) {
    Icon(Icons.Default.Close, t(enState, "清除", "Clear"))
}
