/*
 * Decodes a serialized reply with a required reto string; vence_en and vigencia_s have null
 * defaults, so absent keys decode as null.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RespuestaRetoHuella(
    val reto: String,
    @SerialName("vence_en") val venceEn: String? = null,
    @SerialName("vigencia_s") val vigenciaS: Long? = null,
)
