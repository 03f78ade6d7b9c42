/*
 * Zero-argument callback that forwards each invocation to the invitation model's reintentar.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloInvitacion

private class ReintentarInvitacion(
    private val receiver: ModeloInvitacion,
) : () -> Unit by { receiver.reintentar() }
