/*
 * Decodes a session reply with an access value, a lifetime in seconds and an optional refresh
 * token.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class RespuestaSesion(
    val acceso: String,
    @SerialName("expira_en_s") val expiraEnS: Long = 900,
    @SerialName("refresh_token") val refreshToken: String? = null,
)
