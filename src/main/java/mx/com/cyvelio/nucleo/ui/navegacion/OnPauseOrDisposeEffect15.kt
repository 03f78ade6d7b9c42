/*
 * Pause-or-dispose result for a resume/pause lifecycle effect; it holds the effect's scope and,
 * when run, reads that scope as a LifecycleOwner.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class OnPauseOrDisposeEffect15(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        val owner: LifecycleOwner = scope
    }
}
