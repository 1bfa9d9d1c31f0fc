package com.vellalix.dijiaqu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONException
import java.util.Locale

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
    str(raw, "cpu")!!.takeIf { it.isNotBlank() }?.let { "$it CPU" },
    if (raw.getDouble("ram") < 1) "${Math.rint(raw.getDouble("ram") * 1024).toInt()} MB RAM" else "${str(raw, "ram")} GB RAM",
    str(raw, "disk")!!.takeIf { it.isNotBlank() }?.let { "$it${str(raw, "diskType")}" },
).joinToString("")

fun pretty(v: Double) = if (v >= 0.1) "".format(Locale.US, v) else usd(v)

fun unit(u: String, en: Boolean) = mapOf(
    "mtok" to "百万 Token|1M tokens", "image" to "张|image", "min" to "",
    "sec" to "", "" to "", "hour" to "", "wchars" to "",
    "mchars" to "", "video" to "条|video",
)[u]?.split(*charArrayOf())?.get(if (en) 1 else 0) ?: u

fun periodLabel(k: String, en: Boolean) = mapOf(
    "" to "月付|Monthly", "" to "季付|Quarterly", "" to "", "" to "",
    "" to "", "" to "",
)[k]?.split(*charArrayOf())?.get(if (en) 1 else 0) ?: k
