package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Respuesta del backend al dar decisión a un ajuste; solo se mapean los
 * campos necesarios para confirmar la operación.
 */
@Serializable
data class RespuestaAjusteDada(
    val id: String,
    val decision: String? = null,
    val comentario: String? = null,
    @SerialName("respondido_en") val respondidoEn: String? = null
)
