/*
 * Holds the effect scope and serves as the value a lifecycle resume-pause effect returns. The
 * library calls its hook whenever the lifecycle pauses or the effect leaves composition, and here
 * that hook does no cleanup.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Resultado de `onPauseOrDispose` en la sección de huella.
class PantallaCuentaSeccionHuellaEfecto(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // No hay nada que hacer al pausar o deshacer la sección.
    }
}
