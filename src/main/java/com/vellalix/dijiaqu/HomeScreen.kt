/*
 * Draws one frame of the main screen: a header row, a banner naming feeds whose refresh failed,
 * and then one of three bodies: an item's details, the settings page, or a list page with filter
 * and sort controls. The class keeps no state of its own. Every filter, sort, page, selection,
 * star, language and busy flag lives in the MutableState holders handed to the constructor, and
 * the click handlers here only write into those holders. The rows list is rendered exactly as
 * given; this code never filters or sorts it, so what the controls change shows up only through
 * whatever builds the next instance. pageState picks the page: 4 is settings, and the other values
 * choose which filter bar and list extras appear.
 */
package com.vellalix.dijiaqu

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor parameters are read once per composition. item decides whether the details view
 * is shown, while a tap on the close button or on a row writes selectedState instead, so the view
 * changes only when a new instance is built with the updated item. across suppresses every
 * page-specific filter and sort row.
 */
internal class HomeScreen(
    private val rows: List<Item>,
    private val sortState: MutableIntState,
    private val catState: MutableState<String>,
    private val vendorState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val regionState: MutableState<String>,
    private val areaState: MutableState<String>,
    private val routeState: MutableState<String>,
    private val budgetState: MutableIntState,
    private val ramState: MutableIntState,
    private val usageState: MutableState<List<String>>,
    private val dealState: MutableState<Boolean>,
    private val starsState: MutableState<Set<String>>,
    private val globalState: MutableState<Boolean>,
    private val pageState: MutableIntState,
    private val selectedState: MutableState<Item?>,
    private val item: Item?,
    private val across: Boolean,
    private val activity: MainActivity,
    private val dates: Map<String, String>,
    private val all: List<Item>,
    private val titles: List<String>,
    private val data: Feed?,
    private val enState: MutableState<Boolean>,
    private val feedsState: MutableState<List<Feed>>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorsState: MutableState<List<Boolean>>,
    private val tabs: List<String>,
    private val expandedState: MutableState<Boolean>,
) {
        /**
         * Being an operator invoke, an instance can be called like a composable function, with the
         * scaffold padding passed as pad. That padding is applied before the extra 16 dp
         * horizontal inset.
         */
        @Composable
        operator fun invoke(pad: PaddingValues) {
            Column(Modifier.padding(pad).padding(horizontal = 16.dp)) {
                Row(Modifier.fillMaxWidth().height(62.dp), verticalAlignment = Alignment.CenterVertically) {
                    // In details mode the header shows a close button in place of the app icon,
                    // and the star button replaces refresh at the right end.
                    if (item != null) {
                        // Clearing the selection is the only way out of details shown here; the
                        // item parameter itself cannot be changed from inside this class.
                        IconButton(onClick = {
                            selectedState.value = null
                        }) {
                            Icon(
                                CloseIcon,
                                null,
                                tint = ink,
                            )
                        }
                    } else {
                        Image(
                            painter = painterResource(R.drawable.icon),
                            contentDescription = null,
                            modifier = Modifier.size(32.dp).clipRound(),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // With no item, titles is indexed by pageState, so titles needs an entry for
                    // every page value, including the settings page 4.
                    val title = item?.title ?: titles[pageState.intValue]
                    Text(
                        title,
                        Modifier.weight(1f),
                        color = ink,
                        fontWeight = FontWeight.Bold,
                        fontSize = if (item != null) 19.sp else 24.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (item != null) {
                        // Starred state is a membership test of item.key in the starred key set,
                        // so two items with the same key show the same star.
                        Star(starsState.value.contains(item.key), {
                            starsState.value = activity.toggle(item)
                        })
                    } else {
                        // The button is disabled while busyState is true, so a second reload
                        // cannot be started from this button while one is still marked busy.
                        IconButton({
                            scope.launch { busyState.value = true; activity.sync().let { feedsState.value = it.first; errorsState.value = it.second }; busyState.value = false }
                        }, enabled = !busyState.value) {
                            Icon(
                                RefreshIcon,
                                null,
                                tint = ink,
                            )
                        }
                    }
                }
                // errorsState is read in parallel with tabs by index. For example, errors [false,
                // true, false] produce a banner naming only tabs[1]. errors must not be longer
                // than tabs, or the lookup goes out of range.
                val broken = errorsState.value
                if (broken.any { it }) {
                    val names = broken.mapIndexedNotNull { index, failed -> if (failed) tabs[index] else null }.joinToString()
                    Text(
                        "$names${t(enState, " 暂用缓存，点右上角重试", " cached · tap refresh to retry")}",
                        color = Color(0xFF924215),
                        fontSize = 12.sp,
                    )
                }
                when {
                    // The order of the when branches sets priority: an open item hides both
                    // settings and the list, even on page 4.
                    item != null -> activity.Details(item, feedsState.value, enState.value)
                    // The toggle flips the language flag first, so the boolean saved under "en"
                    // and the widget refresh that follows both see the new value.
                    pageState.intValue == 4 -> activity.Settings(enState.value, feedsState.value) {
                        enState.value = !enState.value
                        activity.prefs.edit().putBoolean("en", enState.value).apply()
                        activity.refreshWidget()
                    }
                    else -> {
                        // A single list state serves every list page. The effect scrolls it back
                        // to the top whenever the page, the row count, the query, the sort, the
                        // category, the region or the expanded flag changes, so a new result set
                        // never opens part-way down.
                        val list = rememberLazyListState()
                        LaunchedEffect(
                            pageState.intValue,
                            rows.size,
                            queryState.value,
                            sortState.intValue,
                            catState.value,
                            regionState.value,
                            expandedState.value,
                        ) { list.scrollToItem(0) }
                        // The search field shows on every list page, including when across is set.
                        OutlinedTextField(
                            queryState.value,
                            {
                                // On page 1, entering a non-blank query clears the category and
                                // vendor filters, so the search is not limited to the category
                                // picked earlier. Clearing the query later does not bring them
                                // back.
                                queryState.value = it
                                if (pageState.intValue == 1 && it.isNotBlank() && queryState.value.isNotBlank()) {
                                    catState.value = ""
                                    vendorState.value = ""
                                }
                            },
                            Modifier.fillMaxWidth(),
                            placeholder = { Text(t(enState, "搜索", "Search"), color = muted) },
                            leadingIcon = { Text("🔍") },
                            trailingIcon = {
                                if (queryState.value.isNotEmpty()) {
                                    IconButton({ queryState.value = "" }) { Text("✕", color = muted) }
                                }
                            },
                            singleLine = true,
                            shape = RoundedCornerShape(18.dp),
                        )
                        // (id, label) pairs of every region in the current feed, one per id
                        val regions = remember(feedsState.value, pageState.intValue, enState.value) {
                            // distinctBy keeps the first row's labels for each id, and the pairs
                            // are sorted by the label shown, so the order changes with the
                            // language. With no data the list is empty, and only the "all" option
                            // remains in the region pickers.
                            data?.rows
                                ?.flatMap { it.regions }
                                ?.distinctBy { it.id }
                                ?.map { it.id to if (enState.value) it.en else it.zh }
                                ?.sortedBy { it.second }
                                ?: emptyList()
                        }
                        // The filter row keeps its own scroll position, which is reset only when
                        // the page changes. Filter changes within one page keep the row where the
                        // user left it.
                        val scroll = rememberScrollState()
                        LaunchedEffect(pageState.intValue) { scroll.scrollTo(0) }
                        Row(
                            Modifier
                                .horizontalScroll(scroll)
                                .padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The global chip depends only on page and query, not on across, so it
                            // can appear even when all the other filters are hidden.
                            if (pageState.intValue < 3 && queryState.value.isNotBlank()) {
                                FilterChip(globalState.value, { globalState.value = !globalState.value }, {
                                    Text(
                                        t(
                                            enState,
                                            "🌍 Global only",
                                            "🌍 Global only",
                                        ),
                                    )
                                })
                            }
                            // With across set, this row can hold only the global chip, and the
                            // whole sort row below is skipped.
                            if (!across) {
                                when (pageState.intValue) {
                                    0 -> {
                                        // The leading option has key "", which is the value that
                                        // means no region is chosen.
                                        Choice(
                                            regionState.value,
                                            listOf("" to t(enState, "全球最低", "Global low")) + regions,
                                        ) { regionState.value = it }
                                        Text(
                                            t(enState, "Apple App Store 月付价", "Apple App Store · monthly"),
                                            color = muted,
                                            fontSize = 13.sp,
                                        )
                                    }
                                    1 -> {
                                        // The "All" chip counts as selected whenever the category
                                        // is empty. Like each category chip, it also clears the
                                        // vendor and resets sorting to key 3, the newest first
                                        // order.
                                        FilterChip(catState.value.isEmpty(), {
                                            catState.value = ""
                                            vendorState.value = ""
                                            sortState.intValue = 3
                                        }, { Text(t(enState, "全部", "All")) })
                                        // Categories come from the "cats" array in the raw JSON of
                                        // feed index 1. Each object supplies an "id" plus "en" and
                                        // "zh" labels, and the chips appear in array order.
                                        for (obj in feedsState.value[1].raw.getJSONArray("cats").objects()) {
                                            val id = obj.str("id")
                                            FilterChip(catState.value == id, {
                                                catState.value = id
                                                vendorState.value = ""
                                                sortState.intValue = 3
                                            }, { Text(obj.str(if (enState.value) "en" else "zh")) })
                                        }
                                    }
                                    2 -> {
                                        // Key 0 means no budget limit. The other keys are dollar
                                        // caps, so picking 10 stores 10 and shows the label "≤
                                        // $10".
                                        Choice(
                                            budgetState.intValue,
                                            listOf(0 to t(enState, "月预算", "Budget")) +
                                                listOf(2, 5, 10, 20, 50).map { it to "≤ \$$it" },
                                        ) { budgetState.intValue = it }
                                        // Key 0 again means no limit, and the other keys are
                                        // minimum gigabytes, so picking 4 shows "≥ 4 GB".
                                        Choice(
                                            ramState.intValue,
                                            listOf(0 to t(enState, "内存", "RAM")) +
                                                listOf(1, 2, 4, 8, 16).map { it to "≥ $it GB" },
                                        ) { ramState.intValue = it }
                                        // This picker reuses the region list but writes areaState,
                                        // which is separate from the page 0 regionState.
                                        Choice(
                                            areaState.value,
                                            listOf("" to t(enState, "地区", "Region")) + regions,
                                        ) { areaState.value = it }
                                        // Routes are gathered from each row's optional "routes"
                                        // string array in feed index 2. Rows without that array
                                        // add nothing, and the result is deduplicated and sorted.
                                        // For example, ["b","a"] and ["a"] give ["a","b"].
                                        val routes = feedsState.value[2].rows.flatMap { row ->
                                            row.raw.optJSONArray("routes")?.let { array ->
                                                (0 until array.length()).map { array.getString(it) }
                                            } ?: emptyList()
                                        }.distinct().sorted()
                                        Choice(
                                            routeState.value,
                                            listOf("" to t(enState, "线路", "Routes")) + routes.map { it to it },
                                        ) { routeState.value = it }
                                        // The deal toggle only flips dealState; nothing in this
                                        // class reads that flag.
                                        FilterChip(dealState.value, { dealState.value = !dealState.value }, {
                                            Text(
                                                t(
                                                    enState,
                                                    "🏷️ Deals only",
                                                    "🏷️ Deals only",
                                                ),
                                            )
                                        })
                                    }
                                    else -> Text(
                                        t(enState, "点星标保存，价格在本机更新", "Saved on this device"),
                                        color = muted,
                                    )
                                }
                            }
                        }
                        if (!across) {
                            // rememberScrollState is called inline, so this row keeps its own
                            // scroll position, one that no effect here ever resets.
                            Row(
                                Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                if (pageState.intValue == 1) {
                                    // The vendor options are the tags of feed index 1 rows in the
                                    // chosen category, or of all its rows when none is chosen.
                                    // distinct keeps the order of first appearance.
                                    val vendors = feedsState.value[1].rows
                                        .filter { catState.value.isEmpty() || it.raw.str("cat") == catState.value }
                                        .map { it.tag }
                                        .distinct()
                                    Choice(
                                        vendorState.value,
                                        listOf("" to t(enState, "全部厂商", "Vendors")) + vendors.map { it to it },
                                    ) { vendorState.value = it }
                                }
                                // For the text category the price sort is labelled as output
                                // price, and two more sort keys are offered: 1 for input price and
                                // 4 for monthly cost. Every other list offers only keys 3, 0 and
                                // 2.
                                val textCat = pageState.intValue == 1 && catState.value == "text"
                                Choice(
                                    sortState.intValue,
                                    listOf(
                                        3 to t(enState, "最新发布", "Newest"),
                                        0 to t(
                                            enState,
                                            if (textCat) "输出价 ↑" else "单价 ↑",
                                            if (textCat) "Output ↑" else "Price ↑",
                                        ),
                                        2 to t(enState, "名称", "Name"),
                                    ) + if (textCat) {
                                        listOf(
                                            1 to t(enState, "输入价 ↑", "Input ↑"),
                                            4 to t(enState, "月费用 ↑", "Monthly ↑"),
                                        )
                                    } else {
                                        emptyList()
                                    },
                                ) { sortState.intValue = it }
                                // The expand toggle replaces the undated note, so the note shows
                                // only outside the text category, or when a query is typed, and
                                // only while sorting by newest.
                                if (textCat && queryState.value.isBlank()) {
                                    TextButton({ expandedState.value = !expandedState.value }) {
                                        Text(
                                            if (expandedState.value) t(enState, "收起", "Less") else t(enState, "展开", "More"),
                                        )
                                    }
                                } else if (sortState.intValue == 3) {
                                    Text(
                                        t(enState, "未知日期排最后", "Undated last"),
                                        Modifier.padding(top = 14.dp),
                                        color = muted,
                                        fontSize = 11.sp,
                                    )
                                }
                            }
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            // The count is rows.size, so on the saved page it leaves out the extra
                            // key lines added at the end of the list.
                            Text(
                                "${rows.size} ${t(enState, "项", "items")}",
                                color = blue,
                                fontWeight = FontWeight.Bold,
                            )
                            // The right-hand caption is empty when there is no feed data.
                            // Otherwise it shows the feed's day with a USD marker, prefixed by
                            // "Generated" on page 1 only.
                            Text(
                                if (across) {
                                    t(enState, "全部分类 · 最新发布", "All · newest")
                                } else if (data == null) {
                                    ""
                                } else {
                                    (if (pageState.intValue == 1) t(enState, "数据生成 ", "Generated ") else "") +
                                        data.day + "  ·  USD"
                                },
                                color = muted,
                                fontSize = 12.sp,
                            )
                        }
                        LazyColumn(state = list, verticalArrangement = Arrangement.spacedBy(9.dp)) {
                            // The empty-results line is an ordinary list item, so it still sits
                            // above the missing star keys on the saved page.
                            if (rows.isEmpty()) {
                                item { Text(t(enState, "没有结果", "No results"), color = muted) }
                            }
                            // These are the same conditions as the expand button plus the expanded
                            // flag, so the usage line can show only while that button is on screen
                            // and set to expanded.
                            if (pageState.intValue == 1 && catState.value == "text" && expandedState.value &&
                                queryState.value.isBlank()
                            ) {
                                item { Text(usageState.value.joinToString(), color = muted) }
                            }
                            // Using item.key as the lazy list key means keys must be unique within
                            // rows, since LazyColumn rejects duplicate keys. A tap stores the
                            // whole row as the selection.
                            items(rows, key = { it.key }) { row ->
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .border(1.dp, Color(0x12009891), RoundedCornerShape(22.dp))
                                        .clip(RoundedCornerShape(22.dp))
                                        .clickable { selectedState.value = row }
                                        .padding(14.dp),
                                ) {
                                    Text(row.title, color = ink, fontWeight = FontWeight.Bold)
                                }
                            }
                            if (pageState.intValue == 3 && queryState.value.isBlank()) {
                                // starred keys that are no longer present in any feed
                                val missing = (starsState.value - all.map { it.key }.toSet()).toList()
                                // No key is passed here, so these lines are keyed by position
                                // rather than by the star key string.
                                items(missing) { key ->
                                    Text(key, color = muted)
                                }
                            }
                            // The trailing spacer leaves 24 dp below the last card, so it does not
                            // end flush with the bottom edge.
                            item { Spacer(Modifier.height(24.dp)) }
                        }
                    }
                }
            }
        }
}
