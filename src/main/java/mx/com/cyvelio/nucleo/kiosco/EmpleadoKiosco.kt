package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Empleado asignado al kiosco.
 */
@Serializable
data class EmpleadoKiosco(
    val id: String,
    val numero: String? = null,
    @SerialName("nombre_corto") val nombreCorto: String,
)
