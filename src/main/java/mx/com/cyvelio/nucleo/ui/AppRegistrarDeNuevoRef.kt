/*
 * Keeps one ModeloRaiz and sends every no-argument callback invocation to that instance's
 * registrarDeNuevo.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.registrarDeNuevo] usada como callback. */
internal class AppRegistrarDeNuevoRef(private val receiver: ModeloRaiz) : () -> Unit {
    override fun invoke() = receiver.registrarDeNuevo()
}
