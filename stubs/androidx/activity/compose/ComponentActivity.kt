/*
 * Stand-in for androidx.activity.compose (setContent, BackHandler, rememberLauncherForActivityResult),
 * which no registry here serves: setContent hands the content to the activity's Compose desktop
 * scene, BackHandler is reached by the activity's back press (the last enabled one first), and a
 * permission launcher asks through the activity's own requestPermissions.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

/** The activity whose content is being composed. */
val LocalActivity = staticCompositionLocalOf<ComponentActivity> { error("no activity") }

fun ComponentActivity.setContent(content: @Composable () -> Unit) =
    show { CompositionLocalProvider(LocalActivity provides this, content) }

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalActivity.current
    val callback = remember { ComponentActivity.BackCallback(enabled, onBack) }
    SideEffect { callback.enabled = enabled; callback.onBack = onBack }
    DisposableEffect(activity) {
        activity.backCallbacks += callback
        onDispose { activity.backCallbacks -= callback }
    }
}

class ManagedActivityResultLauncher<I, O> internal constructor(private val start: (I) -> Unit) {
    fun launch(input: I) = start(input)
}

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ManagedActivityResultLauncher<I, O> {
    val activity = LocalActivity.current
    val current = rememberUpdatedState(onResult)
    return remember(activity, contract) {
        val code = (activity.permissionCallbacks.keys.maxOrNull() ?: 0) + 1
        ManagedActivityResultLauncher { input ->
            activity.permissionCallbacks[code] = { grants -> current.value(contract.parseResult(grants)) }
            activity.requestPermissions(contract.permissions(input), code)
        }
    }
}
