package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Aprobador de una ruta de aprobación: id de usuario y nombre legible.
 */
@Serializable
data class AprobadorRuta(
    @SerialName("usuario_id") val usuarioId: String,
    val nombre: String,
)
