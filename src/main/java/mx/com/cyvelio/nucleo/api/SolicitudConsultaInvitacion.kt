/*
 * Serializable holder of one string, written to JSON under token_invitacion.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class SolicitudConsultaInvitacion(
    @SerialName("token_invitacion") val tokenInvitacion: String,
)
