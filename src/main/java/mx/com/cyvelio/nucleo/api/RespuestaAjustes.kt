package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Respuesta completa del backend para el endpoint de ajustes con paginación
 * por cursor.
 */
@Serializable
data class RespuestaAjustes(
    val ajustes: List<ItemAjuste> = emptyList(),
    @SerialName("siguiente_cursor") val siguienteCursor: String? = null
)
