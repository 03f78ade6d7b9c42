/*
 * Holds one JSON record decoded with kotlinx.serialization; with no defaults, every key must be
 * present.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three keys use snake_case names through SerialName; the rest match the property names.
 */
@Serializable
data class RespuestaAclaracion(
    val id: String,
    val seq: Long,
    @SerialName("semana_inicio") val semanaInicio: String,
    val texto: String,
    val estado: String,
    @SerialName("creada_en") val creadaEn: String,
    @SerialName("hash_corto") val hashCorto: String,
)
