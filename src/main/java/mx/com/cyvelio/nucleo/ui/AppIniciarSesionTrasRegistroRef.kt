/*
 * Forwards a (String) -> Unit callback to the held ModeloRaiz, passing the received text unchanged
 * to iniciarSesionTrasRegistro.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.iniciarSesionTrasRegistro] usada como callback. */
internal class AppIniciarSesionTrasRegistroRef(private val receiver: ModeloRaiz) : (String) -> Unit {
    override fun invoke(texto: String) = receiver.iniciarSesionTrasRegistro(texto)
}
