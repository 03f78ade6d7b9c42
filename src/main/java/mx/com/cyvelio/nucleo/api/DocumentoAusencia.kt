/*
 * Serializable status record; a missing motivo decodes as null.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

@Serializable
data class DocumentoAusencia(
    val sha256: String,
    val estado: String,
    val motivo: String? = null,
)
