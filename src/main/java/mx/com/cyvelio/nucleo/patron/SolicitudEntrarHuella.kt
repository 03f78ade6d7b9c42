package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Petición para entrar con huella: credencial, reto y firma; la empresa es opcional.
 */
@Serializable
data class SolicitudEntrarHuella(
    @SerialName("credencial_id") val credencialId: String,
    val reto: String,
    val firma: String,
    @SerialName("empresa_id") val empresaId: String? = null,
)
