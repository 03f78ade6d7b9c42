/*
 * Holds a single ModeloRaiz and sends each no-argument callback invocation to its
 * cancelarConfigurarKiosco.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.cancelarConfigurarKiosco] usada como callback. */
internal class AppCancelarConfigurarKioscoRef(private val receiver: ModeloRaiz) : () -> Unit {
    override fun invoke() = receiver.cancelarConfigurarKiosco()
}
