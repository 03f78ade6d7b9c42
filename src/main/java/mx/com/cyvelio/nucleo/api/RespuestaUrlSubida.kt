/*
 * Upload target parsed from JSON, with URL, request method, headers, key and expiry string.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted method and headers default to PUT with an image/jpeg content-type.
 */
@Serializable
data class RespuestaUrlSubida(
    val url: String,
    val metodo: String = "PUT",
    val encabezados: Map<String, String> = mapOf("content-type" to "image/jpeg"),
    val clave: String,
    @SerialName("expira_en") val expiraEn: String
)
