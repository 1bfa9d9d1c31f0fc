/*
 * Renders the detail rows for one offer inside a lazy list item, taking pricing, hardware and
 * coupon fields from the JSON object j and the tag, specs, regions and link from x. Most labels go
 * to detailsText as a Chinese and English pair, with en choosing between them. Optional rows
 * appear only when their JSON key is present or non-blank. The coupon button copies the code
 * through the activity's clipboard service, and the last button hands x.url to activity.open.
 */
package com.vellalix.dijiaqu

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class DetailsInfoItem(
    private val feeds: List<Feed>,
    private val j: JSONObject,
    private val lang: String,
    private val x: Item,
    private val en: Boolean,
    private val activity: MainActivity
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The period's display names come from feeds[2], so feeds needs at least three entries and
        // that feed needs a "periods" object, or this throws. A missing entry for this period
        // gives null.
        val pn = feeds[2].raw.getJSONObject("periods").optJSONObject(j.str("period"))
        // With no name for lang, the raw period code is shown; for example, cur "USD", price "5"
        // and period "mo" render as "USD 5 / mo".
        val pl = pn?.str(lang) ?: j.str("period")
        PairRow(
            detailsText(en, "实付", "Billed"),
            "${if (j.optBoolean("from")) detailsText(en, "起价 ", "From ") else ""}${j.str("cur")} ${j.str("price")} / $pl"
        )
        if (x.tag.isNotBlank()) PairRow(detailsText(en, "套餐", "Plan"), x.tag)
        PairRow(detailsText(en, "配置", "Specs"), x.spec())
        PairRow(
            detailsText(en, "类型", "Type"),
            if (j.str("kind") == "dedi") detailsText(en, "独立服务器", "Dedicated") else "VPS ${j.str("virt")}"
        )
        if (j.has("port")) PairRow(detailsText(en, "端口", "Port"), "${j.str("port")} Mbps")
        // When unmetered is true it wins over any bw value, so the row reads Unmetered and not "N
        // GB".
        if (j.has("bw") || j.optBoolean("unmetered")) PairRow(
            detailsText(en, "月流量", "Monthly transfer"),
            if (j.optBoolean("unmetered")) detailsText(en, "不限", "Unmetered") else "${j.str("bw")} GB"
        )
        if (j.has("ipv4")) PairRow("IPv4", j.str("ipv4"))
        if (j.has("cpuModel")) PairRow("CPU", j.str("cpuModel"))
        if (j.has("term")) PairRow(detailsText(en, "合约月数", "Contract months"), j.str("term"))
        if (j.has("setup")) PairRow(detailsText(en, "开通费", "Setup fee"), "${j.str("cur")} ${j.str("setup")}")
        if (j.has("renew")) PairRow(
            detailsText(en, "续费", "Renewal"),
            detailsText(en, when (j.str("renew")) {
                "same" -> "同价"
                "higher" -> "续费更高"
                else -> "以商家为准"
            }, when (j.str("renew")) {
                "same" -> "Same price"
                "higher" -> "Higher price"
                else -> "Check provider"
            })
        )
        if (x.regions.isNotEmpty()) PairRow(
            detailsText(en, "机房", "Locations"),
            x.regions.joinToString { "${if (en) it.en else it.zh} ${it.local}" }
        )
        val routes = j.optJSONArray("routes")
        if (routes != null && routes.length() > 0) {
            // joinToString with no separator argument uses ", " between route names.
            PairRow(detailsText(en, "线路", "Routes"), (0 until routes.length()).joinToString { routes.getString(it) })
        }
        // The button is left out when the code is blank.
        if (j.str("code").isNotBlank()) TextButton({
            activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(
                ClipData.newPlainText("Coupon", j.str("code"))
            )
            Toast.makeText(activity, detailsText(en, "已复制", "Copied"), Toast.LENGTH_SHORT).show()
        }) { Text(detailsText(en, "复制优惠码 ", "Copy code ") + j.str("code")) }
        Text(detailsText(en, "价格与库存以商家结算页为准。部分链接可能产生推广佣金。", "Check pricing and stock at checkout. Some links may earn a commission."), color = muted, fontSize = 13.sp)
        Button({ activity.open(x.url) }, Modifier.fillMaxWidth()) { Text(detailsText(en, "访问商家官网", "Visit provider")) }
    }
}
