/*
 * Plays the phone's part, and no more, so that a person can use the app here: it runs MainActivity
 * under Robolectric (the app's manifest, resources and assets) with the stand-in server running,
 * and shows its screen in a phone-sized window. Clicks, drags, the wheel and typing go to the app;
 * the window redraws after each. It answers the notification-permission request by asking the
 * person, follows the activities the app starts (a URL is printed as opened; MainActivity is
 * started), prints toasts and posted notifications, and places one WatchWidget whose text shows
 * under the screen and whose tap sends its intent. Time runs as on the wall clock, so the periodic
 * work runs as scheduled. Closing the window ends the run.
 */
package phone

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import com.vellalix.dijiaqu.MainActivity
import com.vellalix.dijiaqu.R
import com.vellalix.dijiaqu.WatchWidget
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Phone {
    private val events = LinkedBlockingQueue<() -> Unit>()
    private val stack = ArrayList<ComponentActivity>()
    private var open = true
    private val scale = 0.75f

    @Volatile private var shown: BufferedImage? = null
    private val screen = object : JPanel() {
        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            shown?.let { g.drawImage(it, 0, 0, width, height, null) }
        }
    }
    private val widget = JButton()

    @Test
    fun run() {
        // Started inside the sandbox, after Robolectric has set up the JVM's security providers.
        StandInServer.start()
        println("Stand-in server serving ${StandInServer.data.absolutePath}")
        val app = RuntimeEnvironment.getApplication()
        start(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN))
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(WatchWidget::class.java, R.layout.watch)
        SwingUtilities.invokeAndWait { window() }
        widget.addActionListener { events.put { widgets.getViewFor(widgetId).findViewById<TextView>(R.id.watch).performClick() } }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val seen = HashSet<Notification>()
        var toasts = 0
        var last = System.currentTimeMillis()
        var lastImage: Any? = null
        var lastWidget = ""
        while (open) {
            events.poll(15, TimeUnit.MILLISECONDS)?.invoke()
            while (true) events.poll()?.invoke() ?: break
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            val top = stack.lastOrNull() ?: break
            if (top.isFinishing) { stack.removeAt(stack.lastIndex); top.finish(); continue }
            // Activities the app started: a permission request is asked of the person and answered
            // as the system answers it, a URL is opened, MainActivity is started.
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                    val names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                    val allow = JOptionPane.showConfirmDialog(null, "Allow ${names.joinToString()}?", "Permission", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
                    answerPermissions(top, intent, allow)
                } else if (intent.component?.className == MainActivity::class.java.name) start(intent)
                else println("Opened: ${intent.dataString ?: intent}")
            }
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount()
                println("Toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            for (note in notifications.allNotifications) if (seen.add(note)) {
                println("Notification: ${note.extras.getCharSequence(Notification.EXTRA_TITLE)} — ${note.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            val text = widgets.getViewFor(widgetId).findViewById<TextView>(R.id.watch).text.toString()
            if (text != lastWidget) {
                lastWidget = text
                println("Widget: ${text.replace("\n", " | ")}")
                SwingUtilities.invokeLater { widget.text = "<html>${text.replace("\n", "<br>")}</html>" }
            }
            val image = top.image
            if (image != null && image !== lastImage) {
                lastImage = image
                val bytes = image.encodeToData(EncodedImageFormat.PNG)!!.bytes
                shown = ImageIO.read(ByteArrayInputStream(bytes))
                screen.repaint()
            }
        }
        stack.forEach { it.finish() }
    }

    private fun start(intent: Intent) {
        stack += Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun window() {
        val frame = JFrame("低价区 · Robolectric")
        screen.preferredSize = Dimension((ComponentActivity.WIDTH * scale).toInt(), (ComponentActivity.HEIGHT * scale).toInt())
        val mouse = object : MouseAdapter() {
            fun send(type: PointerEventType, e: MouseEvent, scroll: Offset = Offset.Zero) =
                events.put { stack.lastOrNull()?.pointer(type, e.x / scale, e.y / scale, scroll) }
            override fun mousePressed(e: MouseEvent) = send(PointerEventType.Press, e)
            override fun mouseReleased(e: MouseEvent) = send(PointerEventType.Release, e)
            override fun mouseDragged(e: MouseEvent) = send(PointerEventType.Move, e)
            override fun mouseWheelMoved(e: MouseWheelEvent) = send(PointerEventType.Scroll, e, Offset(0f, e.preciseWheelRotation.toFloat()))
        }
        screen.addMouseListener(mouse)
        screen.addMouseMotionListener(mouse)
        screen.addMouseWheelListener(mouse)
        screen.isFocusable = true
        screen.addKeyListener(object : KeyAdapter() {
            fun send(e: KeyEvent) = events.put { stack.lastOrNull()?.key(e) }
            override fun keyPressed(e: KeyEvent) = send(e)
            override fun keyReleased(e: KeyEvent) = send(e)
            override fun keyTyped(e: KeyEvent) = send(e)
        })
        val back = JButton("◀ Back")
        back.addActionListener { events.put { @Suppress("DEPRECATION") stack.lastOrNull()?.onBackPressed() } }
        back.isFocusable = false
        widget.isFocusable = false
        val bar = JPanel(BorderLayout())
        bar.add(back, BorderLayout.WEST)
        bar.add(widget, BorderLayout.CENTER)
        frame.add(screen, BorderLayout.CENTER)
        frame.add(bar, BorderLayout.SOUTH)
        frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) { events.put { open = false } }
        })
        frame.pack()
        frame.isVisible = true
        screen.requestFocusInWindow()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Settles AWT's display before Robolectric marks the run headless.
            check(!java.awt.GraphicsEnvironment.isHeadless()) { "no display: set DISPLAY" }
            val result = JUnitCore.runClasses(Phone::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** Answers the permission request that activity started, as the system does: the grants come back as its result. */
fun answerPermissions(activity: Activity, request: Intent, allow: Boolean) {
    val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    if (allow) shadowOf(activity.application).grantPermissions(*names)
    val grants = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants))
}
