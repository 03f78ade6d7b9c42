/*
 * Binds a single ModeloRaiz, so each call of this no-argument callback runs that instance's
 * activarConOtraInvitacion.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.activarConOtraInvitacion] usada como callback. */
internal class ConSelectorPerfilActivarConOtraInvitacionRef(private val receiver: ModeloRaiz) : () -> Unit {
    override fun invoke() = receiver.activarConOtraInvitacion()
}
