/*
 * Keeps the activity window awake and at full brightness while the caller stays composed, then
 * restores the brightness it had before.
 */
package app.saath.wear.ui

import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** Keeps the screen on and at full brightness while in composition; lets go when it leaves. */
@Composable
fun KeepScreenBright() {
    // With no hosting activity there is no window, so nothing changes.
    val window = LocalActivity.current?.window ?: return
    DisposableEffect(window) {
        // Read before the override so onDispose can put back the window's own value.
        val brightness = window.attributes.screenBrightness
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.attributes = window.attributes.apply {
            screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        }
        onDispose {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.attributes = window.attributes.apply { screenBrightness = brightness }
        }
    }
}
