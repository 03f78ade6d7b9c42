/*
 * Holds a decoded activation reply: tokens, device id, brief employee and company data, and legal
 * documents.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys refresh_token and dispositivo_id map to camelCase properties; other keys must match
 * property names.
 */
@Serializable
data class RespuestaActivacion(
    val acceso: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("dispositivo_id") val dispositivoId: String,
    val empleado: EmpleadoBreve,
    val empresa: EmpresaBreve,
    // Opcional en la respuesta; si falta queda vacía.
    val documentos: List<DocumentoLegal> = emptyList(),
)
