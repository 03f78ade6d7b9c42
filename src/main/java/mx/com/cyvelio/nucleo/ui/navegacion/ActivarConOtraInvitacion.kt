/*
 * No-argument callback that calls ModeloRaiz.activarConOtraInvitacion each time it is invoked.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

internal class ActivarConOtraInvitacion(private val modelo: ModeloRaiz) : () -> Unit {
    override fun invoke() {
        modelo.activarConOtraInvitacion()
    }
}
