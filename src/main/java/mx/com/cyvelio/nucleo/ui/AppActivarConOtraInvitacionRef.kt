/*
 * Binds a single ModeloRaiz, so that each call of this no-argument callback runs its
 * activarConOtraInvitacion.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.activarConOtraInvitacion] usada como callback. */
internal class AppActivarConOtraInvitacionRef(private val receiver: ModeloRaiz) : () -> Unit {
    override fun invoke() = receiver.activarConOtraInvitacion()
}
