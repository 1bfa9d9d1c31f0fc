/*
 * Sets the search field's placeholder text. In global mode it shows one label; otherwise it picks
 * one of four page-specific labels. Each label goes through t with enState.
 */
package com.vellalix.dijiaqu

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
fun HomeSearchTitle(
    globalState: MutableState<Boolean>,
    enState: MutableState<Boolean>,
    pageState: MutableIntState
) {
    // The four-entry list is indexed by the page, so that value must be 0 to 3 or the
    // lookup throws IndexOutOfBoundsException.
    Text(
        if (globalState.value) t(enState, "搜索全部内容", "Search everything") else listOf(
            t(enState, "搜索订阅或地区", "Plan or region"),
            t(enState, "搜索模型或厂商", "Model or provider"),
            t(enState, "搜索商家、城市或线路", "Host, city or route"),
            t(enState, "搜索收藏", "Search saved")
        )[pageState.intValue]
    )
}
