/*
 * Downloads the version manifest as text and parses it into a JSONObject; text that is not a JSON
 * object throws JSONException.
 */
package com.vellalix.dijiaqu

import org.json.JSONObject

internal class VersionInfoLoader {
    suspend operator fun invoke(): JSONObject {
        return JSONObject(download("https://updates.example/android/version.json"))
    }
}
