/*
 * Builds the Compose screens for one item's details and for the app settings, plus small shared
 * helpers for labels, rounded clipping and key/value rows. Details picks its layout from the first
 * character of the item key: 'a' shows an alerts header, 's' shows a region list filtered by a
 * remembered query, and any other key shows the general body. Settings keeps the alert switch in
 * step with the "alerts" preference and routes turning it on through the notification permission
 * request on API 33 and later.
 */
package com.vellalix.dijiaqu

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Appends the unit unless the label already describes a rate.
fun unitLabel(label: String, u: String, en: Boolean): String = unit(u, en).let {
    // The rate check ignores case only for "per ", so a label such as "Per day" is returned
    // unchanged, while "Price" becomes "Price / " followed by the result of unit(en).
    if (label.contains("每") || label.contains("per ", true) || label.endsWith("/ s")) label else "$label / $it"
}

fun Modifier.clipRound(): Modifier = clip(RoundedCornerShape(9.dp))

@Composable
fun PairRow(k: String, v: String) {
    // The key takes the leftover width and the value is capped at 185dp, so a long value wraps
    // instead of squeezing the key; top alignment keeps wrapped values level with their key.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Text(k, Modifier.weight(1f), color = muted, fontSize = 14.sp)
        Text(v, Modifier.widthIn(max = 185.dp), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
    HorizontalDivider(color = bg)
}

@Composable
fun MainActivity.Details(x: Item, feeds: List<Feed>, en: Boolean) {
    // lang is the language code passed to the header and body composables.
    val raw = x.raw; val lang = if (en) "en" else "zh"
    // The query is remembered without keys, so it persists if this composition is reused for
    // another item.
    var q by remember { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 36.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { DetailsHeader(x, raw, lang, en) }
        // Requires a non-empty key.
        when (x.key.first()) {
            'a' -> item { AlertsHeader(x, raw, en, lang, feeds) }
            's' -> {
                item { RegionsHeader(en, q) { q = it } }
                // The match is case-insensitive over id, Chinese and English names joined
                // together; an empty query keeps every region.
                items(x.regions.filter { (it.id + it.zh + it.en).contains(q, true) }) { with(RegionItemContent(listOf(it), en)) { invoke(0) } }
            }
            else -> item { with(DetailsInfoItem(feeds, raw, lang, x, en, this@Details)) { invoke() } }
        }
    }
}

@Composable
fun MainActivity.Settings(en: Boolean, feeds: List<Feed>, switch: () -> Unit) {
    // Picks the English or Chinese text for the current language.
    fun t(zh: String, english: String) = if (en) english else zh
    // Starts from the stored preference, defaulting to off.
    var alerts by remember { mutableStateOf(prefs.getBoolean("alerts", false)) }
    val scope = rememberCoroutineScope(); var notice by remember { mutableStateOf("") }
    // The grant result becomes both the switch state and the stored preference; a denial also
    // shows a notice pointing to system settings.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        alerts = ok; prefs.edit().putBoolean("alerts", ok).apply(); if (!ok) notice = t("请在系统设置中允许通知", "Allow notifications in system settings")
    }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 22.dp)) {
        // The label names the language the button switches to.
        Button(switch, Modifier.fillMaxWidth()) { Text(t("切换至 English", "切换至简体中文")) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(t("收藏降价提醒", "Price alerts"), Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Switch(alerts, {
                // On API 33 and later, turning the switch on only requests permission, and the
                // switch changes when the result arrives; turning it off, or any change on older
                // versions, is stored directly.
                if (it && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                else { alerts = it; prefs.edit().putBoolean("alerts", it).apply() }
            })
        }
        Text(t("每约 6 小时联网检查一次。与上次相比，收藏的美元价下降至少 2% 时提醒。系统省电设置可能延迟通知。", "Checks roughly every 6 hours. Alerts when a saved USD price falls by at least 2% since the previous refresh. Battery settings can delay checks."), color = muted, fontSize = 14.sp)
        // Reads feeds 0 to 2 by index, so the list must hold at least three feeds.
        PairRow(t("订阅数据", "Subscriptions"), feeds[0].day)
        PairRow(t("API 数据生成", "API feed generated"), feeds[1].day)
        PairRow(t("上次全量核价", "Full price check"), feeds[1].raw.str("checked"))
        PairRow("VPS", feeds[2].day)
        Text(t("收藏保存在本机。长按桌面，添加低价区小组件，最多显示 3 条收藏。", "Saved on this device. Add the home screen widget for up to three saved prices."), color = muted, fontSize = 14.sp)
        TextButton({ open("https://about.vendor.example/privacy/") }) { Text(t("隐私政策", "Privacy policy")) }
        TextButton({ open("https://app.example/") }) { DetailsTextButtonContent() }
        // The update check runs in a scope tied to this composition and reports its message
        // through the notice setter.
        TextButton({ scope.launch { checkForUpdate(en, Bound({ notice }, { notice = it }), this@Settings) } }) { Text(t("检查更新", "Check for updates") + " · 1.2") }
        Text(notice, color = blue)
    }
}
