package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Respuesta a una solicitud de registro.
 */
@Serializable
data class RespuestaSolicitudRegistro(
    /** Por omisión "revisa_tu_correo". */
    val estado: String = "revisa_tu_correo",
    /** Vigencia en segundos. */
    @SerialName("vigencia_s") val vigenciaS: Long? = null,
    val espera: String? = null,
)
