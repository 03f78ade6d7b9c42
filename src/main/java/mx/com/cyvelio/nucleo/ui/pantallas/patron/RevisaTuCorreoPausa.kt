/*
 * This is a lifecycle pause-or-dispose result that stops a running loop job.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

/** Al pausar o desechar, cancela el ciclo de revisión. */
internal class RevisaTuCorreoPausa(scope: LifecycleResumePauseEffectScope, private val ciclo: Job) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Cancelling the job ends the loop at its next suspension point, such as delay.
     */
    override fun runPauseOrOnDisposeEffect() { ciclo.cancel() }
}
