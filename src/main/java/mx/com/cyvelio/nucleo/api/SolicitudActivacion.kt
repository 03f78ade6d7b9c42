/*
 * Serializable activation request pairing tokenInvitacion with llavePublica and a plataforma,
 * under snake_case JSON keys.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing atestacion key decodes as null, because of its default.
 */
@Serializable
data class SolicitudActivacion(
    @SerialName("token_invitacion") val tokenInvitacion: String,
    @SerialName("llave_publica") val llavePublica: String,
    val plataforma: Plataforma,
    val atestacion: AtestacionActivacion? = null,
)
