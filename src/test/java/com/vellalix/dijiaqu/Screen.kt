/*
 * Test helpers: run the main looper (with the IO threads that it waits for) and read, tap and type
 * into the Compose screen that the activity's setContent hands to.
 */
package com.vellalix.dijiaqu

import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper through the next 20 ms, long enough for a frame. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

/** Runs the main looper through the next 400 ms, long enough for an animation. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

/** Runs the main looper until check holds, for up to 10 s. */
fun waitFor(check: () -> Boolean) {
    repeat(400) { idle(); if (check()) return; Thread.sleep(25) }
    throw AssertionError("timed out")
}

fun ComponentActivity.nodes(): List<SemanticsNode> = scene!!.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }

fun SemanticsNode.labels(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

fun ComponentActivity.texts() = nodes().flatMap { it.labels() }

fun ComponentActivity.shows(text: String) = texts().any { text in it }

/** Taps the middle of the first node labelled exactly text, once menus have finished opening or closing. */
fun ComponentActivity.click(text: String) {
    settle()
    var node = nodes().first { text in it.labels() }
    // A filter beyond the right edge is first scrolled into view, as a finger would drag the row.
    val row = generateSequence(node) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
    val right = node.positionInWindow.x + node.size.width
    if (right > ComponentActivity.WIDTH && row != null) {
        row.config[SemanticsActions.ScrollBy].action!!.invoke(right - ComponentActivity.WIDTH + 20f, 0f)
        settle()
        node = nodes().first { text in it.labels() }
    }
    tap(node)
}

/** Taps the middle of node, once menus have finished opening or closing. */
fun ComponentActivity.tap(node: SemanticsNode) {
    settle()
    val center = node.boundsInWindow.center
    for (type in listOf(PointerEventType.Move, PointerEventType.Press, PointerEventType.Release)) {
        pointer(type, center.x, center.y)
        idle()
    }
}

/** Sets the text of the text field whose label or value contains label. */
fun ComponentActivity.type(label: String, text: String) {
    idle()
    val field = nodes().first { node -> node.config.getOrNull(SemanticsActions.SetText) != null && (node.labels() + node.children.flatMap { it.labels() }).any { label in it } }
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    idle()
}

/** True when every text shows, in the given order down the screen. */
fun ComponentActivity.inOrder(vararg text: String): Boolean {
    val all = texts()
    val at = text.map { all.indexOf(it) }
    return at.all { it >= 0 } && at == at.sorted()
}

/** Answers the permission request that the activity started as the phone does; returns the names asked for. */
fun ComponentActivity.answerPermissions(grant: Boolean): List<String> {
    val request = shadowOf(this).nextStartedActivity
    phone.answerPermissions(this, request, grant)
    idle()
    return request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList()
}
