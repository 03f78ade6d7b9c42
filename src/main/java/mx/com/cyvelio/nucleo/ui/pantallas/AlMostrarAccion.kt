/*
 * Turns the start model's on-show hook into a no-argument callback for screen events.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import mx.com.cyvelio.nucleo.ui.modelos.ModeloInicio

private class AlMostrarAccion(private val modelo: ModeloInicio) : () -> Unit {
    override fun invoke() {
        modelo.alMostrar()
    }
}
