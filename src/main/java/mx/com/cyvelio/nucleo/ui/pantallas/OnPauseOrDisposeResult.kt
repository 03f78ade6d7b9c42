/*
 * Supplies the object that a resume/pause lifecycle effect returns, holding the effect scope it
 * was built from.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Resultado de pausa o descarte que no suelta ningún recurso.
 */
class OnPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on every pause and again when the effect leaves composition, so any work put here
     * repeats on each pause.
     */
    override fun runPauseOrOnDisposeEffect() {
        // The resume/pause scope is itself a LifecycleOwner, so it widens to that type without a
        // cast.
        val owner: LifecycleOwner = scope
    }
}
