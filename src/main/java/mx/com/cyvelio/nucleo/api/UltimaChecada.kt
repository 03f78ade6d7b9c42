package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** La última checada registrada del empleado: clave del tipo y hora. */
@Serializable
data class UltimaChecada(
    val tipo: String,
    @SerialName("ocurrido_en") val ocurridoEn: String,
)
