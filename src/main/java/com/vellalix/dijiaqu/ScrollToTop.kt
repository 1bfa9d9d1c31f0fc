/*
 * Suspending action that jumps the given list to its first item without animation.
 */
package com.vellalix.dijiaqu

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

private class ScrollToTop(private val lazy: LazyListState) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        lazy.scrollToItem(0)
    }
}
