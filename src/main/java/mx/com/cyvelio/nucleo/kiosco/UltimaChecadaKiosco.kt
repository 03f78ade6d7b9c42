package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.api.TipoChecada

/** Vista ligera de la última checada: tipo y hora. */
@Serializable
data class UltimaChecadaKiosco(
    val tipo: TipoChecada,
    @SerialName("ocurrido_en") val ocurridoEn: String,
)
