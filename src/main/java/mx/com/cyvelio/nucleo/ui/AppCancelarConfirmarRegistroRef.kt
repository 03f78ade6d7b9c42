/*
 * Keeps a single ModeloRaiz and forwards each no-argument invocation to its
 * cancelarConfirmarRegistro, returning that call's result.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.cancelarConfirmarRegistro] usada como callback. */
internal class AppCancelarConfirmarRegistroRef(private val receiver: ModeloRaiz) : () -> Unit {
    override fun invoke() = receiver.cancelarConfirmarRegistro()
}
