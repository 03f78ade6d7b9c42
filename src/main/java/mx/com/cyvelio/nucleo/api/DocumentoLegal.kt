/*
 * Serializable versioned document record; contenidoMd travels under the JSON key contenido_md.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocumentoLegal(
    val id: String,
    val tipo: String,
    val version: Int,
    @SerialName("contenido_md") val contenidoMd: String,
)
