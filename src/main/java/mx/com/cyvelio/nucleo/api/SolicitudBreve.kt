/*
 * Maps a serializable record to JSON, renaming three fields to snake_case keys.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing nivel_actual becomes 1, and a missing creado_en or resuelta_en becomes
 * null.
 */
@Serializable
data class SolicitudBreve(
    val id: String,
    val estado: String,
    @SerialName("nivel_actual") val nivelActual: Int = 1,
    @SerialName("creado_en") val creadoEn: String? = null,
    @SerialName("resuelta_en") val resueltaEn: String? = null,
)
