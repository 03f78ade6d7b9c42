/*
 * Holds an invitation and its QR matrix; cargando defaults to true, so new state starts as
 * loading.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.Invitacion
import mx.com.cyvelio.nucleo.ui.qr.MatrizQr

data class EstadoInvitacion(
    val invitacion: Invitacion? = null,
    val qr: MatrizQr? = null,
    val cargando: Boolean = true,
    val error: String? = null,
)
