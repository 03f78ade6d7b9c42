/*
 * Pause-or-dispose result that cancels the given job; Compose's lifecycle effect runs it on pause
 * or disposal, ending the job there.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

private class PantallaHoyPauseResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val ciclo: Job,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        ciclo.cancel()
    }
}
