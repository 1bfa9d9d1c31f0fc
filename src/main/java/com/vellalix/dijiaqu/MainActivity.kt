/*
 * Shows one Compose screen with five bottom-bar tabs: three price lists, a saved list and
 * settings. Home holds all the screen state: the language flag from preferences, feeds that start
 * from the cache and are swapped for fetched ones on reload, the saved keys, and the filters for
 * each tab. One remembered block filters and sorts the current tab's rows whenever any of its
 * inputs change, and the tab composables only draw what it returns. Choosing a row sets selected,
 * which replaces the body with a detail view until back is pressed.
 */
package com.vellalix.dijiaqu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.input.KeyboardType
import org.json.JSONException
import java.util.Locale
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow

class MainActivity : ComponentActivity() {
    /**
     * Sets transparent light system bars and calls schedule before the content is set, then wraps
     * Home in a light colour scheme built from the shared colour values.
     */
    override fun onCreate(b: Bundle?) { super.onCreate(b); enableEdgeToEdge(SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)); schedule(); setContent { MaterialTheme(colorScheme = lightColorScheme(primary = blue, secondaryContainer = Color(0xFFDEE6FF), background = bg, surface = Color.White, onSurface = ink)) { Home() } } }

    /**
     * Any exception thrown by startActivity is caught, for example when no app can handle the URL,
     * and the URL is shown in a long toast instead.
     */
    fun open(url: String) { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.onFailure { Toast.makeText(this, url, Toast.LENGTH_LONG).show() } }

    /**
     * Home owns all UI state, so the tab composables receive values and setter lambdas rather than
     * holding state of their own.
     */
    @Composable
    fun Home() {
        // Read from preferences once here; the settings callback below writes each change back
        // under the same key.
        var en by remember { mutableStateOf(prefs.getBoolean("en", false)) }
        // Tab index from 0 to 4; a true "saved" extra on the launching intent opens tab 3 first,
        // and rememberSaveable keeps the tab across configuration changes.
        var focus by rememberSaveable { mutableIntStateOf(if (intent.getBooleanExtra("saved", false)) 3 else 0) }
        // Starting from the cache lets lists appear before the first fetch finishes.
        var feeds by remember { mutableStateOf(cache()) }
        var selected by remember { mutableStateOf<Item?>(null) }
        var saved by remember { mutableStateOf(this@MainActivity.saved()) }
        var loading by remember { mutableStateOf(false) }
        // Holds one error flag per feed, replaced by the list that fetchFeeds returns.
        var failed by remember { mutableStateOf(listOf(false, false, false)) }
        val scope = rememberCoroutineScope()
        // Picks the Chinese or English string depending on the current language flag.
        fun t(zh: String, english: String) = if (en) english else zh
        // Ignored while a refresh is already running
        fun reload() {
            // loading is set inside the coroutine and cleared only after feeds is replaced, and
            // settings receives it to show that a refresh is running.
            if (!loading) scope.launch {
                loading = true
                val (fresh, errors) = sync()
                failed = errors
                feeds = fresh
                loading = false
            }
        }
        // The saved set is replaced by whatever toggle returns, which changes the rows key and
        // refreshes the saved tab.
        fun star(item: Item) { saved = toggle(item) }
        // The Unit key makes this run once when Home enters composition, so a fetch starts at
        // launch.
        LaunchedEffect(Unit) { reload() }
        // Keyed by focus, so switching tabs clears the query; sort and everywhere below are keyed
        // the same way.
        var q by rememberSaveable(focus) { mutableStateOf("") }
        var region by rememberSaveable { mutableStateOf("") }
        var cat by rememberSaveable { mutableStateOf("text") }
        // A value of 0 means no limit, as the filter below checks.
        var maxPrice by rememberSaveable { mutableIntStateOf(0) }
        var minRam by rememberSaveable { mutableIntStateOf(0) }
        var promo by rememberSaveable { mutableStateOf(false) }
        var route by rememberSaveable { mutableStateOf("") }
        var vpsRegion by rememberSaveable { mutableStateOf("") }
        var tag by rememberSaveable { mutableStateOf("") }
        // 3 is the default and sorts by release date; the rows block below makes an exception.
        var sort by rememberSaveable(focus) { mutableIntStateOf(3) }
        var sheet by rememberSaveable { mutableStateOf(false) }
        // Input, output and cache-hit entries drive the estimates and the cost sort below.
        var usage by rememberSaveable { mutableStateOf(usagePresets[1]) }
        // Release dates are read once from the bundled releases.json asset.
        val dates = remember { readDates(assets.open("releases.json").bufferedReader().use { it.readText() }) }
        var everywhere by rememberSaveable(focus) { mutableStateOf(false) }
        // Searching everywhere only applies to the three price tabs and needs a query
        val global = everywhere && q.isNotBlank() && focus < 3
        val dest = if (en) listOf("Plans", "API", "VPS", "Saved", "Settings") else listOf("订阅", "API", "VPS", "收藏", "设置")
        val title = if (en) listOf("AI subscriptions", "API prices", "Server prices", "Saved", "Settings") else listOf("AI 订阅比价", "API 价格", "VPS 比价", "我的收藏", "设置")
        val icon = listOf(Icons.Default.Home, Icons.Default.List, Icons.Default.Search, Icons.Default.Star, Icons.Default.Settings)
        // Every row of every feed, used for global search, the saved tab and the update time
        // passed to settings.
        val all = feeds.flatMap { it.rows }
        // getOrNull gives null when focus is past the last feed, which sends those tabs to the
        // saved filter.
        val feed = feeds.getOrNull(focus)
        // Any change to one of these keys recomputes the list; the language flag is not a key
        // because it does not affect which rows show.
        val rows = remember(focus, usage, global, q, region, cat, maxPrice, minRam, promo, vpsRegion, route, tag, sort, saved, feeds) {
            // Tabs without a feed of their own show the saved items
            val base = if (global) all else feed?.rows ?: all.filter { it.key in saved }
            val hits = base.filter { item ->
                val raw = item.raw
                // Global search maps to -1, which falls through to else, so only the query filter
                // applies.
                item.matchesQuery(q) && when (if (global) -1 else focus) {
                    0 -> region.isBlank() || item.regions.any { it.id == region }
                    // An empty cat means every category; it starts as "text".
                    1 -> (cat.isEmpty() || raw.str("cat") == cat) && (tag.isBlank() || item.tag == tag)
                    // For example, maxPrice 5 keeps an item at 4.99 USD and drops one at 5.50; a
                    // route must match one element of the item's routes array exactly.
                    2 -> (maxPrice == 0 || item.usd <= maxPrice) && (minRam == 0 || raw.optDouble("ram") >= minRam) &&
                        (!promo || raw.str("type") == "promo") &&
                        (vpsRegion.isBlank() || item.regions.any { it.id == vpsRegion }) &&
                        (route.isBlank() || raw.optJSONArray("routes")?.let { routes -> (0 until routes.length()).any { routes.getString(it) == route } } == true)
                    else -> true
                }
            }
            when {
                // Sort codes: 3 is newest first except on tab 0 with a region chosen, 4 is estimated
                // cost on tab 1, 2 is price high to low, 1 on tab 1 is input price, and anything
                // else is price low to high.
                global || sort == 3 && (focus != 0 || region.isBlank()) -> latest(hits, dates)
                // Cost is the monthly estimate that the cards show for the usage; items without
                // token prices have none and go last.
                focus == 1 && sort == 4 -> hits.sortedBy { estimate(it.raw.optJSONObject("usd"), usage) ?: Double.MAX_VALUE }
                sort == 2 -> hits.sortedBy { -it.usd }
                // On tab 0 with a region chosen, rows sort by that region's price, falling back to
                // the item's base price when it has no entry for that region.
                focus != 1 || sort != 1 -> hits.sortedBy { item -> if (focus == 0 && region.isNotBlank()) item.regions.firstOrNull { it.id == region }?.usd ?: item.usd else item.usd }
                else -> hits.sortedBy { it.raw.optJSONObject("usd")?.optDouble("in") ?: it.usd }
            }
        }
        // Expands the monthly estimate on the API cards; the cost sort shows it too.
        var expanded by remember { mutableStateOf(false) }
        // Holders over Home's state for the card parts, which read and write MutableState.
        val enState = Bound({ en }, { en = it })
        val pageState = IntBound({ focus }, { focus = it })
        val expandedState = Bound({ expanded }, { expanded = it })
        // The card list of every tab: the failed-feed banner, the tab's filters, the count and the
        // cards, or the empty message.
        @Composable
        fun cards(h: PaddingValues, list: List<Item>, filters: @Composable RowScope.() -> Unit = {}, select: (Item) -> Unit) {
            val selectedState = Bound<Item?>({ selected }, { it?.let(select) })
            val regionState = Bound({ region }, { region = it })
            val savedState = Bound({ saved }, { saved = it })
            val sortState = IntBound({ sort }, { sort = it })
            val usageState = Bound({ usage }, { usage = it })
            Column(Modifier.padding(h).padding(horizontal = 15.dp)) {
                if (failed.any { it }) Text(failed.mapIndexedNotNull { i, f -> if (f) dest[i] else null }.joinToString() + t(" 暂用缓存，点刷新重试", " cached · tap refresh to retry"), color = Color(0xFF924215), fontSize = 12.sp)
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically, content = filters)
                Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(R.drawable.icon), null, Modifier.size(22.dp).clipRound())
                    Text("  ${list.size} ${t("项", "items")}", color = blue, fontWeight = FontWeight.Bold)
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(9.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
                    if (list.isEmpty()) item { HomeEmptyMessage(pageState, enState)(this) }
                    items(list.size, key = { list[it].key }) {
                        HomeItemContent(it, list, global, pageState, regionState, selectedState, this@MainActivity, dates, expandedState, savedState, sortState, enState, usageState)
                    }
                }
            }
        }
        // (id, label) pairs of the regions in a feed, one per id, sorted by the label shown.
        fun regions(f: Feed?) = f?.rows.orEmpty().flatMap { it.regions }.distinctBy { it.id }.map { it.id to if (en) it.en else it.zh }.sortedBy { it.second }
        // Sort codes as the rows block reads them; input price and cost only for API text models.
        @Composable
        fun sorting(sort: Int, setSort: (Int) -> Unit, text: Boolean) = Choice(sort, listOf(3 to t("最新发布", "Newest"), 0 to t("价格 ↑", "Price ↑"), 2 to t("价格 ↓", "Price ↓")) + if (text) listOf(1 to t("输入价 ↑", "Input ↑"), 4 to t("月费用 ↑", "Monthly ↑")) else emptyList(), setSort)
        @Composable
        fun sub(h: PaddingValues, en: Boolean, list: List<Item>, feed: Feed?, region: String, setRegion: (String) -> Unit, saved: Set<String>, star: (Item) -> Unit, select: (Item) -> Unit) = cards(h, list, {
            Choice(region, listOf("" to t(en, "全球最低", "Global low")) + regions(feed), setRegion)
            Text(t(en, "Apple App Store 月付价", "Apple App Store · monthly"), color = muted, fontSize = 13.sp)
        }, select)
        @Composable
        fun api(h: PaddingValues, en: Boolean, dates: Map<String, String>, list: List<Item>, sort: Int, setSort: (Int) -> Unit, cat: String, setCat: (String) -> Unit, tag: String, setTag: (String) -> Unit, usage: List<String>, select: (Item) -> Unit) = cards(h, list, {
            FilterChip(cat.isEmpty(), { setCat(""); setTag("") }, { Text(t(en, "全部", "All")) })
            for (obj in feeds[1].raw.getJSONArray("cats").objects()) FilterChip(cat == obj.str("id"), { setCat(obj.str("id")); setTag("") }, { Text(obj.str(if (en) "en" else "zh")) })
            Choice(tag, listOf("" to t(en, "全部厂商", "Vendors")) + feeds[1].rows.filter { cat.isEmpty() || it.raw.str("cat") == cat }.map { it.tag }.distinct().map { it to it }, setTag)
            sorting(sort, setSort, cat == "text")
            TextButton({ expanded = !expanded }) { HomeEstimateLabel(expandedState, enState)(this) }
        }, select)
        @Composable
        fun vps(h: PaddingValues, en: Boolean, list: List<Item>, sort: Int, setSort: (Int) -> Unit, maxPrice: Int, setMax: (Int) -> Unit, minRam: Int, setRam: (Int) -> Unit, promo: Boolean, setPromo: (Boolean) -> Unit, area: String, setArea: (String) -> Unit, route: String, setRoute: (String) -> Unit, select: (Item) -> Unit) = cards(h, list, {
            Choice(maxPrice, listOf(0 to t(en, "月预算", "Budget")) + listOf(2, 5, 10, 20, 50).map { it to "≤ \$$it" }, setMax)
            Choice(minRam, listOf(0 to t(en, "内存", "RAM")) + listOf(1, 2, 4, 8, 16).map { it to "≥ $it GB" }, setRam)
            Choice(area, listOf("" to t(en, "地区", "Region")) + regions(feeds[2]), setArea)
            val routes = feeds[2].rows.flatMap { row -> row.raw.optJSONArray("routes")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty() }.distinct().sorted()
            Choice(route, listOf("" to t(en, "线路", "Routes")) + routes.map { it to it }, setRoute)
            FilterChip(promo, { setPromo(!promo) }, { Text(t(en, "仅促销", "Deals only")) })
            sorting(sort, setSort, false)
        }, select)
        // The detail view: close, title and star over Details.
        @Composable
        fun item(current: Item, star: () -> Unit, back: () -> Unit) = Column(Modifier.fillMaxSize().padding(horizontal = 15.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(back) { Icon(CloseIcon, t("关闭", "Close"), tint = ink) }
                Text(current.title, Modifier.weight(1f), color = ink, fontWeight = FontWeight.Bold, fontSize = 19.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Star(current.key in saved, star)
            }
            Details(current, feeds, en)
        }
        // The newest feed day and the number of rows in all feeds.
        fun time(all: List<Item>) = "${t("数据", "Data")} ${feeds.maxOf { it.day }} · ${all.size} ${t("项", "items")}"
        @Composable
        fun settings(h: PaddingValues, en: Boolean, time: String, setEn: (Boolean) -> Unit, reload: () -> Unit, loading: Boolean) = Column(Modifier.padding(h).padding(horizontal = 15.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(time, Modifier.weight(1f), color = muted, fontSize = 13.sp)
                TextButton(reload, enabled = !loading) { Icon(RefreshIcon, null); Text(if (loading) t(en, "更新中…", "Updating…") else t(en, "立即更新", "Refresh")) }
            }
            Settings(en, feeds) { setEn(!en); refreshWidget() }
        }
        // The local copy lets the lambdas below use a smart-cast non-null value.
        val current = selected
        // Back closes the detail view first and then returns to tab 0; on tab 0 with nothing
        // selected the handler is disabled, so the system back action applies.
        BackHandler(current != null || focus != 0) { if (current != null) selected = null else focus = 0 }
        Scaffold(
            bottomBar = {
                NavigationBar(containerColor = Color.White, tonalElevation = 0.dp) {
                    // The index addresses dest, icon and title in parallel, so all three lists
                    // must keep the same order and length.
                    dest.forEachIndexed { i, t ->
                        NavigationBarItem(
                            selected = current == null && focus == i,
                            onClick = { focus = i },
                            icon = {
                                if (i == 1) {
                                    // The API tab draws a small text badge in place of its icon.
                                    Box(Modifier.size(22.dp).background(blue, RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
                                        Text("API", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                    }
                                } else {
                                    Icon(icon[i], t)
                                }
                            },
                            label = { Text(t, fontSize = 11.sp) },
                            colors = NavigationBarItemDefaults.colors(selectedIconColor = blue, selectedTextColor = blue, indicatorColor = if (i == 1) Color(0xFFDDEDFF) else blue.copy(alpha = .12f), unselectedIconColor = muted, unselectedTextColor = muted)
                        )
                    }
                }
            },
            containerColor = bg
        ) { p ->
            Box(Modifier.padding(p).fillMaxSize()) {
                if (current != null) {
                    // The detail view replaces the whole body, and no bar item shows as selected
                    // while it is open.
                    item(current, { star(current) }) { selected = null }
                } else if (focus == 3) {
                    Scaffold(topBar = { Column(Modifier.background(Color.White)) { Text(title[focus], Modifier.padding(15.dp), style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)) } }) { h -> cards(h, rows) { selected = it } }
                } else if (focus == 4) {
                    // The language setter updates the state and persists the value; reload follows
                    // the same loading guard as the refresh button.
                    Scaffold(topBar = { Column(Modifier.background(Color.White)) { Text(title[focus], Modifier.padding(15.dp), style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)) } }) { h -> settings(h, en, time(all), { en = it; prefs.edit().putBoolean("en", it).apply() }, { reload() }, loading) }
                } else {
                    Scaffold(
                        floatingActionButton = { if (focus == 1) FloatingActionButton(onClick = { sheet = true }, containerColor = blue, contentColor = Color.White) { Icon(Icons.Default.Calculate, t("测算成本", "Calculate cost")) } },
                        topBar = {
                            Column(Modifier.background(Color.White).padding(horizontal = 15.dp)) {
                                Row(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // minOf keeps the index inside the title list.
                                    Text(title[minOf(focus, title.lastIndex)], style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
                                    Spacer(Modifier.weight(1f))
                                    // Highlighted while global search is on; the flag resets when
                                    // the tab changes.
                                    IconButton(onClick = { everywhere = !everywhere }) { Icon(Icons.Default.Public, t("搜索全部", "Search everywhere"), tint = if (everywhere) blue else muted) }
                                    if (focus == 0) IconButton({ reload() }) { Icon(Icons.Default.Refresh, "Refresh") }
                                }
                                // The hint text says whether the query matches models or regions,
                                // depending on the tab.
                                OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().padding(bottom = 8.dp), singleLine = true, leadingIcon = { Icon(Icons.Default.Search, null) }, label = { Text(if (focus == 1) t("搜模型/入口", "Search model/route") else t("搜入口/地区", "Search route/region")) }, shape = RoundedCornerShape(8.dp))
                            }
                        }
                    ) { h ->
                        if (global) cards(h, rows) { selected = it }
                        else when (focus) {
                            0 -> sub(h, en, rows, feed, region, { region = it }, saved, { star(it) }) { selected = it }
                            1 -> api(h, en, dates, rows, sort, { sort = it }, cat, { cat = it }, tag, { tag = it }, usage) { selected = it }
                            2 -> vps(h, en, rows, sort, { sort = it }, maxPrice, { maxPrice = it }, minRam, { minRam = it }, promo, { promo = it }, vpsRegion, { vpsRegion = it }, route, { route = it }) { selected = it }
                        }
                    }
                }
                // The sheet draws over the body; a returned usage replaces the state and, as a
                // rows key, re-sorts the API list.
                if (sheet) InputSheet(en, usage, { sheet = false }) { usage = it }
            }
        }
    }
}

// A sheet over the body with the usage panel; a tap on the shade or close dismisses it.
@Composable
fun InputSheet(en: Boolean, usage: List<String>, dismiss: () -> Unit, apply: (List<String>) -> Unit) = Box(Modifier.fillMaxSize()) {
    Box(Modifier.matchParentSize().background(Color(0x66000000)).clickable(onClick = dismiss))
    Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(bg, RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)).pointerInput(Unit) {}.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t(en, "测算成本", "Calculate cost"), Modifier.weight(1f), color = ink, fontWeight = FontWeight.Bold)
            IconButton(dismiss) { Icon(CloseIcon, t(en, "关闭", "Close")) }
        }
        UsagePanel(en, usage, apply)
    }
}

val blue = Color(0xFF2447EF)
val ink = Color(0xFF14213B)
val muted = Color(0xFF546381)
val bg = Color(0xFFF3F6FC)

@Composable
fun UsagePanel(en: Boolean, fields: List<String>, change: (List<String>) -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(text = if (en) "Monthly · M = 1M tokens" else "", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                TextButton(onClick = remember(change) { { change(listOf("", "", "")) } }) { UsageClearLabel(en) }
            }
            repeat(2) { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    (row * 2..row * 2 + 1)
                        .forEach { index ->
                            FilterChip(
                                selected = fields == usagePresets[index],
                                onClick = remember(change, index) { { change(usagePresets[index]) } },
                                label = { UsagePresetLabel(en, index) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                repeat(3) { index ->
                    OutlinedTextField(
                        value = fields[index], modifier = Modifier.weight(1f), label = { UsageFieldLabel(en, index) },
                        onValueChange = remember(change, fields, index) {
                            { raw ->
                                // Accept only short decimal input (dot or comma separator)
                                if (raw.length <= 10 && raw.matches(Regex("[0-9]*[.,]?[0-9]*"))) {
                                    change(fields.toMutableList().also { it[index] = raw })
                                }
                            }
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
                    )
                }
            }
        }
    }
}

@Composable
fun <T> Choice(value: T, options: List<Pair<T, String>>, select: (T) -> Unit) {
    var show by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = remember { { show = true } }, colors = ButtonDefaults.textButtonColors(containerColor = Color.White)) {
            Text(options.firstOrNull { it.first == value }?.second ?: options.first().second)
            Icon(Icons.Default.ArrowDropDown, null)
        }
        DropdownMenu(show, remember { { show = false } }, modifier = Modifier.heightIn(max = 360.dp)) {
            options.forEach { (option, label) ->
                DropdownMenuItem(onClick = remember(select, option) { { select(option); show = false } }, text = { ChoiceItemLabel(label) })
            }
        }
    }
}

@Composable
fun Star(on: Boolean, action: () -> Unit) = IconButton(onClick = action) {
    Icon(Icons.Default.Star, if (on) "Unsave" else "Save", tint = Color(if (on) 0xFFFF8800 else 0xFFAAB7CE))
}

@Throws(JSONException::class)
fun Item.spec() = listOfNotNull(
    raw.str("cpu").takeIf { it.isNotBlank() }?.let { "$it CPU" },
    raw.optDouble("ram").takeUnless { it.isNaN() }?.let { if (it < 1) "${Math.rint(it * 1024).toInt()} MB RAM" else "${raw.str("ram")} GB RAM" },
    raw.str("disk").takeIf { it.isNotBlank() }?.let { "$it${raw.str("diskType")}" },
).joinToString("")

fun pretty(v: Double) = if (v >= 0.1) "".format(Locale.US, v) else usd(v)

fun unit(u: String, en: Boolean) = mapOf(
    "mtok" to "百万 Token|1M tokens", "image" to "张|image", "min" to "",
    "sec" to "", "" to "", "hour" to "", "wchars" to "",
    "mchars" to "", "video" to "条|video",
)[u]?.split(*charArrayOf())?.getOrNull(if (en) 1 else 0) ?: u

fun periodLabel(k: String, en: Boolean) = mapOf(
    "" to "月付|Monthly", "" to "季付|Quarterly", "" to "", "" to "",
    "" to "", "" to "",
)[k]?.split(*charArrayOf())?.getOrNull(if (en) 1 else 0) ?: k
