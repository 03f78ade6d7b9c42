package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/**
 * Solicitud de la URL de un documento.
 *
 * `sha256`: hash del documento.
 * `bytes`:  tamaño en bytes.
 */

@Serializable
data class SolicitudUrlDocumento(
    val sha256: String,
    val bytes: Int,
)
