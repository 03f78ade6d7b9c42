/*
 * Serializable rejection record: JSON key id_cliente fills idCliente, and a missing codigo decodes
 * as null.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResultadoRechazo(
    @SerialName("id_cliente") val idCliente: String,
    val estado: String,
    val codigo: String? = null,
)
