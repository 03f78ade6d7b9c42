/*
 * Serializable response with a required id; the JSON key creado_en maps to creadoEn, which is null
 * when absent.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RespuestaRegistroHuella(
    val id: String,
    @SerialName("creado_en") val creadoEn: String? = null,
)
