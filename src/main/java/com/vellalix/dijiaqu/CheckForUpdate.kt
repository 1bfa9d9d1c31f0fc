/*
 * Fetches the latest version code off the main thread, compares it with the installed one, and
 * reports the result in the shared message, opening the update page only when the fetched code is
 * higher.
 */
package com.vellalix.dijiaqu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkForUpdate(en: Boolean, msg: MutableState<String>, activity: MainActivity) {
    msg.value = t(en, "检查中…", "Checking…")
    try {
        val version = withContext(Dispatchers.IO) { VersionInfoLoader()() }
        val latest = version.getInt("versionCode")
        val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
        msg.value = if (latest > current) {
            activity.open("https://updates.example/android/")
            t(en, "有新版本", "Update available")
        } else t(en, "已是最新版", "Up to date")
    } catch (e: Throwable) {
        // Any failure lands here, such as a network error or a missing versionCode key.
        msg.value = t(en, "更新服务暂不可用", "Update service unavailable")
    }
}
