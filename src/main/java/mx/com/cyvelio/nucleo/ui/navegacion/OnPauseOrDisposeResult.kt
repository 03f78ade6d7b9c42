/*
 * Pause-or-dispose result with an empty effect, so a resume/pause effect can return it when
 * nothing needs undoing on pause or when the composition leaves.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class OnPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    // No hace nada al pausar o desechar.
    override fun runPauseOrOnDisposeEffect(): Unit {
    }
}
