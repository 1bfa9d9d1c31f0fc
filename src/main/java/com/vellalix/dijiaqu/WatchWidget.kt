/*
 * Redraws each placed widget from the saved prices whenever the system asks for an update.
 */
package com.vellalix.dijiaqu

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

class WatchWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) = c.refreshWidget()
}
