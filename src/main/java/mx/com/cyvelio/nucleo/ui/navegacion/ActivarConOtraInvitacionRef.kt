/*
 * No-argument callback that forwards each call to activarConOtraInvitacion on the model it was
 * built with.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

internal class ActivarConOtraInvitacionRef(private val modelo: ModeloRaiz) : () -> Unit {
    override fun invoke() = modelo.activarConOtraInvitacion()
}
