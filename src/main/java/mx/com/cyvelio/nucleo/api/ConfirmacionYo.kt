/*
 * Serializable record mapped to snake_case JSON keys through SerialName; when decoding, an absent
 * firma_trazo_sha256 becomes null and an absent vigente becomes true.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmacionYo(
    val id: String,
    val seq: Long,
    @SerialName("confirmada_en") val confirmadaEn: String,
    @SerialName("hash_semana") val hashSemana: String,
    @SerialName("firma_trazo_sha256") val firmaTrazoSha256: String? = null,
    val vigente: Boolean = true,
)
