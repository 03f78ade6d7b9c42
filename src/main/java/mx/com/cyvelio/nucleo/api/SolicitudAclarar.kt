/*
 * Serializable request body holding texto and an optional idCliente, sent under the JSON key
 * id_cliente.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SolicitudAclarar(
    val texto: String,
    @SerialName("id_cliente") val idCliente: String? = null,
)
