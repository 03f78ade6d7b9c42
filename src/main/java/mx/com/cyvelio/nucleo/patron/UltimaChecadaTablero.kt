package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Última checada del tablero. */
@Serializable
data class UltimaChecadaTablero(
    val tipo: String,
    @SerialName("ocurrido_en") val ocurridoEn: String
)
