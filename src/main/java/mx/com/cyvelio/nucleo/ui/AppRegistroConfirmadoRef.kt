/*
 * Keeps one ModeloRaiz and forwards each no-argument callback invocation to that instance's
 * registroConfirmado.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.registroConfirmado] usada como callback. */
internal class AppRegistroConfirmadoRef(private val receiver: ModeloRaiz) : () -> Unit {
    override fun invoke() = receiver.registroConfirmado()
}
