package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Un aprobador de esta solicitud.
 * @property usuarioId ID del usuario aprobador.
 * @property nombre Nombre a mostrar del aprobador.
 * @property rol Rol del aprobador.
 * @property asignado Si ya está asignado a esta solicitud.
 */
@Serializable
data class AprobadorSolicitud(
    @SerialName("usuario_id") val usuarioId: String,
    val nombre: String,
    val rol: String = "dueno",
    val asignado: Boolean = false,
)
