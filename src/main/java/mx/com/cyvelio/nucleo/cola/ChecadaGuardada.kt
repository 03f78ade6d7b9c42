package mx.com.cyvelio.nucleo.cola

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import mx.com.cyvelio.nucleo.api.ChecadaCuerpo

/**
 * Lo que se guarda por checada: el id del empleado y el cuerpo exacto que se va a mandar.
 */
@Serializable
data class ChecadaGuardada(
    @SerialName("empleado_id") val empleadoId: String,
    val cuerpo: ChecadaCuerpo,
)
