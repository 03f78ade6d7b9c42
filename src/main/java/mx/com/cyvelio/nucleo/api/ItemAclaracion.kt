/*
 * A JSON-serializable record whose snake_case keys map onto camelCase properties.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent respuestas key decodes as an empty list.
 */
@Serializable
data class ItemAclaracion(
    val id: String,
    val seq: Long,
    @SerialName("semana_inicio") val semanaInicio: String,
    val texto: String,
    @SerialName("creada_en") val creadaEn: String,
    val estado: String,
    val respuestas: List<RespuestaDeAclaracion> = emptyList(),
)
