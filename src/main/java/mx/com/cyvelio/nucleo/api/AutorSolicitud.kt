package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/**
 * Identidad del actor que origina una solicitud.
 *
 * `id` es opcional y se omite en la serializacion cuando es null.
 */
@Serializable
data class AutorSolicitud(
    val tipo: String,
    val id: String? = null,
)
