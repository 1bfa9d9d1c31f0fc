/*
 * Adds the widget through Robolectric's widget manager and reads its single text view before and
 * after rows are starred. With nothing saved it shows a header and a prompt. After four rows are
 * toggled, its header is followed by three price lines in sorted order, and a click on it opens
 * the app on the saved tab.
 */
package com.vellalix.dijiaqu

import android.appwidget.AppWidgetManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Job 10: the home-screen widget.
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @Test fun widgetListsThreeSavedPricesAndOpensTheSavedTab() {
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(WatchWidget::class.java, R.layout.watch)
        val text = { widgets.getViewFor(id).findViewById<TextView>(R.id.watch)!! }
        assertEquals("低价区   /   收藏 · 美元\n点星标后，在这里查看价格", text().text.toString())
        app.cache().flatMap { it.rows }.take(4).forEach { app.toggle(it) }
        val lines = text().text.lines()
        assertEquals(4, lines.size)
        assertEquals(lines.drop(1).sorted(), lines.drop(1))
        text().performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(intent.getBooleanExtra("saved", false))
        val saved = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        // The tab counts all four saved rows, although the widget lists only three.
        assertTrue(saved.shows("我的收藏") && saved.shows("4 项"))
    }
}
