package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lo que se guarda por checada del kiosco: el kiosco, el nombre corto del empleado para mostrarla
 * y el cuerpo exacto que se va a mandar.
 */
@Serializable
data class ChecadaKioscoGuardada(
    @SerialName("kiosco_id") val kioscoId: String,
    @SerialName("nombre_corto") val nombreCorto: String,
    val cuerpo: ChecadaKioscoCuerpo,
)
