/*
 * Keeps prices for starred items current: three feeds are downloaded in parallel, checked with
 * parse, and written into filesDir; the full list is then rebuilt from those files or from bundled
 * assets. SharedPreferences hold the starred keys under "saved", each key's last price under the
 * key itself and its widget line under "w"+key; toggle and compare write these, and refreshWidget
 * reads them. compare reports drops against the stored price and then overwrites it. A Mutex lets
 * only one sync run at a time, and schedule repeats the work every six hours when a network is
 * present.
 */
package com.vellalix.dijiaqu

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.RemoteViews
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Matched to files by index, and the same index goes to parse, so both lists must keep the same
 * order.
 */
val urls = listOf(
    "https://prices.example/alerts/prices.json",
    "https://prices.example/app/v1/api.json",
    "https://vps.prices.example/app/v1/plans.json",
)
val files = listOf("subs.json", "api.json", "vps.json")
val lock = Mutex()

val Context.prefs: SharedPreferences
    get() = getSharedPreferences("prices", Context.MODE_PRIVATE)

/**
 * toSet copies the set, so callers never change the instance that SharedPreferences returned.
 */
fun Context.saved() = prefs.getStringSet("saved", emptySet())!!.toSet()

/**
 * The widget and the notification use this same intent with request code 7.
 */
fun Context.intent() = PendingIntent.getActivity(
    this, 7,
    Intent(this, MainActivity::class.java).putExtra("saved", true),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
)

// Falls back to the bundled asset when the downloaded copy is missing or unreadable.
fun Context.cache() = files.mapIndexed { index, file ->
    runCatching { parse(index, File(filesDir, file).readText()) }
        .getOrElse { parse(index, assets.open(file).bufferedReader().use { it.readText() }) }
}

/**
 * At most three lines are shown, sorted as plain strings; a saved key with no "w" line is skipped.
 */
fun Context.refreshWidget() {
    val en = prefs.getBoolean("en", false)
    val saved = saved()
    val manager = AppWidgetManager.getInstance(this)
    val ids = manager.getAppWidgetIds(ComponentName(this, WatchWidget::class.java))
    if (ids.isEmpty()) return
    val rows = saved.mapNotNull { prefs.getString("w$it", null) }.sorted().take(3)
    val title = if (en) "DIJIAQU   /   SAVED · USD" else "低价区   /   收藏 · 美元"
    val text = if (rows.isEmpty()) if (en) "Tap to save prices" else "点星标后，在这里查看价格"
        else rows.joinToString("\n")
    val views = RemoteViews(packageName, R.layout.watch)
    views.setTextViewText(R.id.watch, "$title\n$text")
    views.setOnClickPendingIntent(R.id.watch, intent())
    manager.updateAppWidget(ids, views)
}

/**
 * If add returns false the key was already saved, so a second toggle removes it; the price and
 * widget line are written in both cases.
 */
fun Context.toggle(x: Item): Set<String> {
    val value = saved().toMutableSet()
    if (!value.add(x.key)) value.remove(x.key)
    prefs.edit().putStringSet("saved", value)
        .putString("w${x.key}", "${x.title.take(17)}   ${usd(x.usd)}")
        .putString(x.key, x.usd.toString()).apply()
    refreshWidget()
    return value
}

/**
 * Items seen for the first time have no stored price and produce no message; because the new price
 * is stored at once, each drop is reported only once.
 */
fun Context.compare(feeds: List<Feed>) {
    val saved = saved()
    val editor = prefs.edit()
    val en = prefs.getBoolean("en", false)
    val drops = feeds.flatMap { it.rows }.filter { it.key in saved }.mapNotNull { item ->
        val old = prefs.getString(item.key, null)?.toDoubleOrNull()
        val message = old?.takeIf { drops(it, item.usd) }?.let { "${item.title}  ${usd(it)} → ${usd(item.usd)}" }
        editor.putString(item.key, item.usd.toString())
            .putString("w${item.key}", "${item.title.take(17)}   ${usd(item.usd)}")
        message
    }
    editor.apply()
    refreshWidget()
    if (drops.isEmpty() || !prefs.getBoolean("alerts", false)) return
    val manager = getSystemService(NotificationManager::class.java)
    if (!manager.areNotificationsEnabled()) return
    val title = if (en) "Price drops" else "收藏降价提醒"
    manager.createNotificationChannel(NotificationChannel("drops", title, NotificationManager.IMPORTANCE_DEFAULT))
    val note = Notification.Builder(this, "drops")
        .setContentTitle("$title · ${drops.size}")
        .setContentText(drops.first())
        .setStyle(Notification.BigTextStyle().bigText(drops.joinToString("\n")))
        .setSmallIcon(android.R.drawable.stat_notify_more)
        .setContentIntent(intent())
        .setAutoCancel(true)
        .build()
    // The fixed id 71 means a later alert replaces the earlier one.
    manager.notify(71, note)
}

@Throws(IOException::class)
fun download(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    return try {
        connection.connectTimeout = 12_000
        connection.readTimeout = 16_000
        connection.useCaches = false
        connection.setRequestProperty("User-Agent", "Dijiaqu/1 Android")
        // A status other than 200 makes require throw, and sync counts that as a failed feed.
        require(connection.responseCode == 200)
        connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

// Returns the cached feeds and, per URL, whether its download failed.
suspend fun Context.sync(): Pair<List<Feed>, List<Boolean>> = withContext(Dispatchers.IO) {
    lock.withLock {
        // Text that parse rejects is never written; writing to a .tmp file and renaming means the
        // target is replaced only as a whole file.
        val failed = urls.mapIndexed { index, url -> async {
        runCatching {
            val text = download(url)
            parse(index, text)
            val target = File(filesDir, files[index])
            val temp = File(filesDir, "${files[index]}.tmp")
            temp.writeText(text)
            check(temp.renameTo(target))
        }.isFailure
    } }.awaitAll()
    // cache runs only after every download has ended, so a failed feed falls back to its older
    // file or to the asset.
    val inventory = cache()
    compare(inventory)
    inventory to failed
    }
}

fun Context.schedule() {
    // KEEP leaves an existing schedule in place, so calling this again does not restart the
    // six-hour period.
    val request = PeriodicWorkRequestBuilder<PriceWorker>(6, TimeUnit.HOURS)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
    WorkManager.getInstance(this).enqueueUniquePeriodicWork(
        "prices", ExistingPeriodicWorkPolicy.KEEP, request,
    )
}
