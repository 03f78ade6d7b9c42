package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Una sucursal con su ubicación, su radio y su segundo factor de verificación. */
@Serializable
data class Sucursal(
    val id: String,
    val nombre: String,
    val direccion: String? = null,
    val lat: Double,
    val lng: Double,
    @SerialName("radio_m") val radioM: Int,
    @SerialName("wifi_bssids") val wifiBssids: List<String> = emptyList(),
    @SerialName("segundo_factor") val segundoFactor: String = "ninguno",
    @SerialName("zona_horaria") val zonaHoraria: String = "America/Mexico_City",
)
