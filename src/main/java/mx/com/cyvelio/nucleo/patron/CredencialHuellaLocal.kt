/*
 * Describes a locally stored credential record, serialized with kotlinx.serialization.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires credencialId, email and alias; a missing empresaId or negocio becomes null.
 */
@Serializable
data class CredencialHuellaLocal(
    @SerialName("credencial_id") val credencialId: String,
    val email: String,
    @SerialName("empresa_id") val empresaId: String? = null,
    val negocio: String? = null,
    val alias: String,
)
