package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Consulta de una invitación: qué empresa y qué empleado corresponden a ella.
 */
@Serializable
data class ConsultaInvitacion(
    val empresa: NombreBreve,
    val empleado: NombreBreve,
    @SerialName("expira_en") val expiraEn: String? = null,
)
