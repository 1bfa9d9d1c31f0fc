/*
 * Renders a padded, muted placeholder as a lazy-list item, picking its wording from the current
 * page index.
 */
package com.vellalix.dijiaqu

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class HomeEmptyMessage(private val page: MutableIntState, private val en: MutableState<Boolean>) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Only page 3 gets the star-to-save hint; every other page value, including unexpected
        // ones, falls through to the change-the-filter hint, with t choosing the Chinese or
        // English string from en.
        Text(
            text = if (page.intValue == 3) t(en, "暂无收藏，点击价格旁的星标即可添加。", "Tap a star to save an item.") else t(en, "没有匹配项，请调整筛选条件。", "Try a different filter."),
            modifier = Modifier.padding(20.dp),
            color = muted
        )
    }
}
