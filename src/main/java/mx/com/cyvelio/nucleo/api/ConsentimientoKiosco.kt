/*
 * Serializable record whose fields are all required when decoding, because none has a default;
 * SerialName maps the snake_case JSON keys to these properties.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsentimientoKiosco(
    @SerialName("documento_id") val documentoId: String,
    val version: Int,
    @SerialName("contenido_md") val contenidoMd: String,
    @SerialName("contenido_sha256") val contenidoSha256: String,
)
