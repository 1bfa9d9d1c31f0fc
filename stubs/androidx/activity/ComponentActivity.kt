/*
 * Stand-in for androidx.activity.ComponentActivity, enableEdgeToEdge and SystemBarStyle, which no
 * registry here serves. The activity is Android's own Activity (Robolectric runs it); its Compose
 * content is handed to Compose desktop's ImageComposeScene, sized like a phone screen and driven on
 * the activity's main thread: coroutines of the screen run on the main looper, each change draws a
 * new frame, and taps, drags, wheel turns and keys are sent into the scene.
 */
package androidx.activity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Density
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.jetbrains.skia.Image

open class ComponentActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private var framePending = false
    private var pressed = false
    internal val backCallbacks = mutableListOf<BackCallback>()
    internal val permissionCallbacks = HashMap<Int, (IntArray) -> Unit>()

    /** The scene that draws this activity's Compose content; null before setContent. */
    var scene: ImageComposeScene? = null
        private set

    /** The last frame drawn. */
    var image: Image? = null
        private set

    // Runs each coroutine step of the screen on the main looper, then draws what it changed.
    private val dispatcher = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            handler.post { block.run(); frame() }
        }
    }

    private val drawFrame: Runnable = object : Runnable {
        override fun run() {
            framePending = false
            val current = scene ?: return
            // State written outside a composition reaches the scene now, not on another thread.
            androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
            if (current.hasInvalidations()) {
                image?.close()
                image = current.render(SystemClock.uptimeMillis() * 1_000_000)
            }
            // Animations keep asking for frames, at about 60 a second.
            if (current.hasInvalidations() && !framePending) {
                framePending = true
                handler.postDelayed(this, 16)
            }
        }
    }

    internal fun show(content: @Composable () -> Unit) {
        scene?.close()
        scene = ImageComposeScene(WIDTH, HEIGHT, Density(DENSITY), dispatcher, content)
        frame()
    }

    /** Asks for a frame on the main looper; changes since the last one are drawn there. */
    fun frame() {
        if (!framePending) {
            framePending = true
            handler.post(drawFrame)
        }
    }

    /** Sends one pointer event at (x, y) in pixels; a touch unless it is a wheel turn. */
    fun pointer(type: PointerEventType, x: Float, y: Float, scroll: Offset = Offset.Zero) {
        val wheel = type == PointerEventType.Scroll
        if (type == PointerEventType.Press) pressed = true else if (type == PointerEventType.Release) pressed = false
        scene?.sendPointerEvent(
            eventType = type, position = Offset(x, y), scrollDelta = scroll,
            timeMillis = SystemClock.uptimeMillis(),
            type = if (wheel) PointerType.Mouse else PointerType.Touch,
            buttons = if (type == PointerEventType.Press || type == PointerEventType.Move && pressed) PointerButtons(isPrimaryPressed = true) else null,
            button = if (type == PointerEventType.Press || type == PointerEventType.Release) PointerButton.Primary else null,
        )
        frame()
    }

    /** Sends an AWT key event (pressed, typed or released) to the focused part of the screen. */
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class)
    fun key(event: java.awt.event.KeyEvent): Boolean =
        (scene?.sendKeyEvent(androidx.compose.ui.input.key.KeyEvent(
            Key(event.keyCode, event.keyLocation),
            when (event.id) { java.awt.event.KeyEvent.KEY_PRESSED -> KeyEventType.KeyDown; java.awt.event.KeyEvent.KEY_RELEASED -> KeyEventType.KeyUp; else -> KeyEventType.Unknown },
            if (event.keyChar == java.awt.event.KeyEvent.CHAR_UNDEFINED) 0 else event.keyChar.code,
            event.isControlDown, event.isMetaDown, event.isAltDown, event.isShiftDown, event,
        )) ?: false).also { frame() }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback == null) @Suppress("DEPRECATION") super.onBackPressed() else { callback.onBack(); frame() }
    }

    @Deprecated("Deprecated in Android")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionCallbacks.remove(requestCode)?.invoke(grantResults)
        frame()
    }

    override fun onDestroy() {
        scene?.close()
        scene = null
        super.onDestroy()
    }

    internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)

    companion object {
        const val DENSITY = 1.5f
        const val WIDTH = 540
        const val HEIGHT = 1170
    }
}

class SystemBarStyle private constructor(val lightScrim: Int, val darkScrim: Int) {
    companion object {
        fun light(scrim: Int, darkScrim: Int) = SystemBarStyle(scrim, darkScrim)
    }
}

/** Keeps the given bar colours on the window; the light scrim, as the app asks for light bars. */
fun ComponentActivity.enableEdgeToEdge(
    statusBarStyle: SystemBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
    navigationBarStyle: SystemBarStyle = statusBarStyle,
) {
    @Suppress("DEPRECATION")
    window.statusBarColor = statusBarStyle.lightScrim
    @Suppress("DEPRECATION")
    window.navigationBarColor = navigationBarStyle.lightScrim
}
