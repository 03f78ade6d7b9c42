/*
 * Serializable event reference holding id, sequence number and short hash, serialized as
 * hash_corto.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefEvento(
    val id: String,
    val seq: Long,
    @SerialName("hash_corto") val hashCorto: String,
)
