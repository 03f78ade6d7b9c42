package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Cuerpo de una sucursal. */
@Serializable
data class CuerpoSucursal(
    val nombre: String,
    val lat: Double,
    val lng: Double,
    @SerialName("radio_m") val radioM: Int,
    @SerialName("zona_horaria") val zonaHoraria: String,
)
