package app.saath.wear.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pause-or-dispose result that does nothing beyond viewing the scope
 * as its lifecycle owner.
 */
class OnPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Runs on pause or dispose. The cast throws ClassCastException if the scope is not a
        // LifecycleOwner.
        @Suppress("UNUSED_VARIABLE") val owner = scope as LifecycleOwner
    }
}
