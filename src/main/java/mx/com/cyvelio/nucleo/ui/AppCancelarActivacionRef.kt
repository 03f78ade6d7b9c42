/*
 * Holds one ModeloRaiz and routes each no-argument callback invocation to that instance's
 * cancelarActivacion.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.cancelarActivacion] usada como callback. */
internal class AppCancelarActivacionRef(private val receiver: ModeloRaiz) : () -> Unit {
    override fun invoke() = receiver.cancelarActivacion()
}
