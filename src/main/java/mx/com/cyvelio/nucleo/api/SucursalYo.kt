/*
 * Holds a branch read from JSON with snake_case keys: its coordinates, a radius in meters, and
 * second-factor and time-zone values that take the defaults below when the keys are absent.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SucursalYo(
    val id: String,
    val nombre: String,
    val lat: Double,
    val lng: Double,
    @SerialName("radio_m") val radioM: Int,
    @SerialName("segundo_factor") val segundoFactor: String = "ninguno",
    @SerialName("zona_horaria") val zonaHoraria: String = "America/Mexico_City",
)
