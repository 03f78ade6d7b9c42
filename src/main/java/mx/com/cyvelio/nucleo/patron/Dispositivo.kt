package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Dispositivo activado por un empleado. */
@Serializable
data class Dispositivo(
    @SerialName("empleado_id") val empleadoId: String? = null,
    @SerialName("creado_en") val creadoEn: String? = null,
)
