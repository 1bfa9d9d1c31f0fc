/*
 * Small shared pieces that the screen parts call: the language pick t, state holders that read
 * and write another state's value, icons, labels of the usage panel and the detail headers.
 */
package com.vellalix.dijiaqu

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.MutableIntState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

fun t(en: Boolean, zh: String, english: String) = if (en) english else zh
fun t(en: MutableState<Boolean>, zh: String, english: String) = t(en.value, zh, english)
fun detailsText(en: Boolean, zh: String, english: String) = t(en, zh, english)

val CloseIcon = Icons.Default.Close
val RefreshIcon = Icons.Default.Refresh

fun Region.label() = "$id $local".trim()

/**
 * A MutableState whose value is read and written through the given functions, so a part that
 * takes a holder can work on a state that Home keeps under a delegated property.
 */
open class Bound<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = read()
        set(v) = write(v)
    override fun component1() = value
    override fun component2() = write
}

class IntBound(read: () -> Int, write: (Int) -> Unit) : Bound<Int>(read, write), MutableIntState {
    override var value: Int
        get() = super<Bound>.value
        set(v) { super<Bound>.value = v }
    override var intValue: Int
        get() = value
        set(v) { value = v }
}

@Composable
fun ChoiceItemLabel(label: String) = Text(label)

@Composable
fun UsageClearLabel(en: Boolean) = Text(t(en, "清空", "Clear"))

// Input and output millions of tokens, then the cache-hit percent when there is one.
@Composable
fun UsagePresetLabel(en: Boolean, index: Int) {
    val (input, output, hit) = usagePresets[index]
    Text("${input}M / ${output}M" + if (hit != "0") " · $hit%" else "", fontSize = 12.sp)
}

@Composable
fun UsageFieldLabel(en: Boolean, index: Int) =
    Text(listOf(t(en, "输入 M", "Input M"), t(en, "输出 M", "Output M"), t(en, "缓存命中 %", "Cache hit %"))[index], fontSize = 11.sp)

@Composable
fun DetailsHeader(x: Item, raw: JSONObject, lang: String, en: Boolean) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(x.title, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (x.tag.isNotBlank()) Text(x.tag, color = muted, fontSize = 14.sp)
        Text("${pretty(x.usd)}  ${x.currency}", color = blue, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        val date = x.published(emptyMap())
        if (date.isNotBlank()) Text(t(en, "发布 ", "Released ") + date, color = muted, fontSize = 12.sp)
    }
}

// API prices: the category name in language lang, then input, output and cache prices per unit.
@Composable
fun AlertsHeader(x: Item, raw: JSONObject, en: Boolean, lang: String, feeds: List<Feed>) {
    val cat = feeds[1].raw.optJSONArray("cats")?.objects()?.firstOrNull { it.str("id") == raw.str("cat") }
    if (cat != null) PairRow(t(en, "分类", "Category"), cat.str(lang))
    val u = raw.str("unit")
    val p = raw.optJSONObject("usd")
    if (p == null) PairRow(unitLabel(t(en, "价格", "Price"), u, en), usd(x.usd))
    else {
        PairRow(unitLabel(t(en, "输入", "Input"), u, en), usd(p.getDouble("in")))
        PairRow(unitLabel(t(en, "输出", "Output"), u, en), usd(p.getDouble("out")))
        if (p.has("cache")) PairRow(unitLabel(t(en, "缓存命中", "Cache hit"), u, en), usd(p.getDouble("cache")))
    }
}

@Composable
fun RegionsHeader(en: Boolean, q: String, setQ: (String) -> Unit) =
    OutlinedTextField(q, setQ, Modifier.fillMaxWidth(), singleLine = true, label = { Text(t(en, "搜索地区", "Search regions")) })
