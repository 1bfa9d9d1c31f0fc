/*
 * Stand-in for Android's painterResource(Int) overload, which Compose desktop lacks: it loads the
 * drawable resource with that id from the app's resources and decodes it into a Compose Painter.
 */
package androidx.compose.ui.res

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalActivity.current.resources
    return remember(id) {
        BitmapPainter(Image.makeFromEncoded(resources.openRawResource(id).use { it.readBytes() }).toComposeImageBitmap())
    }
}
