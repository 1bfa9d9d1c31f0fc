/*
 * Jumps the given scroll state to offset 0 without animation, so it must run in a coroutine.
 */
package com.vellalix.dijiaqu

import androidx.compose.foundation.ScrollState

suspend fun ScrollToStart(chips: ScrollState) {
    chips.scrollTo(0)
}
