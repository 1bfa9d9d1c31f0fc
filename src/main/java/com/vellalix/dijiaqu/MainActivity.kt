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

class MainActivity : ComponentActivity() {
    /**
     * Sets transparent light system bars and calls schedule before the content is set, then wraps
     * Home in a light colour scheme built from the shared colour values.
     */
    override fun onCreate(b: Bundle?) { super.onCreate(b); enableEdgeToEdge(SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)); schedule(this); setContent { MaterialTheme(colorScheme = lightColorScheme(primary = Blue, secondaryContainer = Color(0xFFDEE6FF), background = Bg, surface = Color.White, onSurface = Ink)) { Home() } } }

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
        var feeds by remember { mutableStateOf(cache(this@MainActivity)) }
        var selected by remember { mutableStateOf<Item?>(null) }
        var saved by remember { mutableStateOf(saved(this@MainActivity)) }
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
                val (fresh, errors) = fetchFeeds(this@MainActivity)
                failed = errors
                feeds = fresh
                loading = false
            }
        }
        // The saved set is replaced by whatever toggle returns, which changes the rows key and
        // refreshes the saved tab.
        fun star(item: Item) { saved = toggle(this@MainActivity, item) }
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
        // 3 is the default and sorts by release date.
        var sort by rememberSaveable(focus) { mutableIntStateOf(3) }
        var sheet by rememberSaveable { mutableStateOf(false) }
        // Entries 1 and 2 are parsed as numbers in the cost sort below.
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
                matchesQuery(item, q) && when (if (global) -1 else focus) {
                    0 -> region.isBlank() || item.regions.any { it.id == region }
                    // An empty cat means every category; it starts as "text".
                    1 -> (cat.isEmpty() || str(raw, "cat") == cat) && (tag.isBlank() || item.tag == tag)
                    // For example, maxPrice 5 keeps an item at 4.99 USD and drops one at 5.50; a
                    // route must match one element of the item's routes array exactly.
                    2 -> (maxPrice == 0 || item.usd <= maxPrice) && raw.optDouble("ram") >= minRam &&
                        (!promo || str(raw, "type") == "promo") &&
                        (vpsRegion.isBlank() || item.regions.any { it.id == vpsRegion }) &&
                        (route.isBlank() || raw.optJSONArray("routes")?.let { routes -> (0 until routes.length()).any { routes.getString(it) == route } } == true)
                    else -> true
                }
            }
            when {
                // Sort codes: 3 is newest first, 4 is estimated cost on tab 1, 2 is price high to
                // low, 1 on tab 1 is output price, and anything else is price low to high.
                global || sort == 3 -> latest(hits, dates)
                // Cost is in × usage[1] + out × usage[2]; with in 2.0, out 8.0 and usage 1 and 0.5
                // that gives 2 + 4 = 6. An unparsable usage entry counts as 0.
                focus == 1 && sort == 4 -> hits.sortedBy { it.raw.optDouble("in") * (usage.getOrNull(1)?.toDoubleOrNull() ?: 0.0) + it.raw.optDouble("out") * (usage.getOrNull(2)?.toDoubleOrNull() ?: 0.0) }
                sort == 2 -> hits.sortedBy { -it.usd }
                // On tab 0 with a region chosen, rows sort by that region's price, falling back to
                // the item's base price when it has no entry for that region.
                focus != 1 || sort != 1 -> hits.sortedBy { item -> if (focus == 0 && region.isNotBlank()) item.regions.firstOrNull { it.id == region }?.usd ?: item.usd else item.usd }
                else -> hits.sortedBy { it.raw.optDouble("out") }
            }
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
                                    Box(Modifier.size(22.dp).background(Blue, RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
                                        Text("API", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                    }
                                } else {
                                    Icon(icon[i], t)
                                }
                            },
                            label = { Text(t, fontSize = 11.sp) },
                            colors = NavigationBarItemDefaults.colors(selectedIconColor = Blue, selectedTextColor = Blue, indicatorColor = if (i == 1) Color(0xFFDDEDFF) else Blue.copy(alpha = .12f), unselectedIconColor = SubInk, unselectedTextColor = SubInk)
                        )
                    }
                }
            },
            containerColor = Bg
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
                        floatingActionButton = { if (focus == 1) FloatingActionButton(onClick = { sheet = true }, containerColor = Blue, contentColor = Color.White) { Icon(Icons.Default.Calculate, t("测算成本", "Calculate cost")) } },
                        topBar = {
                            Column(Modifier.background(Color.White).padding(horizontal = 15.dp)) {
                                Row(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // minOf keeps the index inside the title list.
                                    Text(title[minOf(focus, title.lastIndex)], style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
                                    Spacer(Modifier.weight(1f))
                                    // Highlighted while global search is on; the flag resets when
                                    // the tab changes.
                                    IconButton(onClick = { everywhere = !everywhere }) { Icon(Icons.Default.Public, t("搜索全部", "Search everywhere"), tint = if (everywhere) Blue else SubInk) }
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
