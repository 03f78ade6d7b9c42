/*
 * Serializable device reference with version, SHA-256 digest and URL; both timestamps stay raw
 * strings under snake_case JSON keys.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReferenciaDispositivo(
    val id: String,
    val version: Int,
    val sha256: String,
    @SerialName("subida_en") val subidaEn: String,
    val url: String,
    @SerialName("expira_en") val expiraEn: String,
)
