/*
 * Forwards each no-argument invocation to cancelarConfirmarRegistro on the ModeloRaiz captured at
 * construction, with no arguments added.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.cancelarConfirmarRegistro] usada como callback. */
internal class AppCancelarConfirmarRegistroAltRef(private val receiver: ModeloRaiz) : () -> Unit {
    override fun invoke() = receiver.cancelarConfirmarRegistro()
}
