/*
 * Holds one alert that compares an employee's measured minutes on a date against a minute limit,
 * serialized with snake_case keys.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When por_confirmar is absent from the input, it decodes as true.
 */
@Serializable
data class AlertaJornada(
    val tipo: String,
    val empleado: EmpleadoRef,
    val fecha: String,
    @SerialName("semana_inicio") val semanaInicio: String,
    @SerialName("valor_min") val valorMin: Int,
    @SerialName("limite_min") val limiteMin: Int,
    @SerialName("por_confirmar") val porConfirmar: Boolean = true,
)
