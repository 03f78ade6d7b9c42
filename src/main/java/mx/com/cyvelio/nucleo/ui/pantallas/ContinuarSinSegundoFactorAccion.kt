/*
 * Turns the checking model's continue-without-second-factor step into a no-argument callback for
 * screen events.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import mx.com.cyvelio.nucleo.ui.modelos.ModeloChecada

private class ContinuarSinSegundoFactorAccion(private val modelo: ModeloChecada) : () -> Unit {
    override fun invoke() {
        modelo.continuarSinSegundoFactor()
    }
}
