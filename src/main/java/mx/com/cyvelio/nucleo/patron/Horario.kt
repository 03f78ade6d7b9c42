/*
 * Holds a schedule's id, name, minutes of tolerance, unpaid-meal flag and days, serialized with
 * snake_case JSON keys.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys take the defaults: 10 minutes, true, no days.
 */
@Serializable
data class Horario(
    val id: String,
    val nombre: String,
    @SerialName("tolerancia_min") val toleranciaMin: Int = 10,
    @SerialName("comida_sin_goce") val comidaSinGoce: Boolean = true,
    val dias: List<DiaHorario> = emptyList()
)
