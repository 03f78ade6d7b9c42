package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Solicitud de sesión con correo y contraseña; [empresaId] es opcional.
 */
@Serializable
data class SolicitudLogin(
    val email: String,
    val password: String,
    @SerialName("empresa_id") val empresaId: String? = null,
)
