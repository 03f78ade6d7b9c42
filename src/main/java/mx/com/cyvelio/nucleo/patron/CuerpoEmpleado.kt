package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cuerpo serializable de un empleado. Si no se indica, soloKiosco vale false.
 */
@Serializable
data class CuerpoEmpleado(
    val nombre: String,
    val telefono: String?,
    @SerialName("sucursal_id") val sucursalId: String?,
    @SerialName("horario_id") val horarioId: String?,
    @SerialName("solo_kiosco") val soloKiosco: Boolean = false,
)
