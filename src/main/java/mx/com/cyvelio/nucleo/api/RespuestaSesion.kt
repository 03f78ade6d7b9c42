/*
 * Decodes a session reply with an access value, a lifetime in seconds and an optional refresh
 * token.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.sesion.GestorSesion

@Serializable data class RespuestaSesion(
    val acceso: String,
    @SerialName("expira_en_s") val expiraEnS: Long = GestorSesion.ACCESO_POR_DEFECTO_S,
    @SerialName("refresh_token") val refreshToken: String? = null,
)
