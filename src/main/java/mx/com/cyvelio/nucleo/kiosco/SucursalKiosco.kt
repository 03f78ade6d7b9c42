package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sucursal del kiosco. */
@Serializable
data class SucursalKiosco(
    val id: String,
    val nombre: String,
    @SerialName("zona_horaria") val zonaHoraria: String = "America/Mexico_City",
    val lat: Double? = null,
    val lng: Double? = null,
    @SerialName("radio_m") val radioM: Int? = null,
)
