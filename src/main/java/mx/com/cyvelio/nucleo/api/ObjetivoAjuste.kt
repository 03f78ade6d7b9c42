package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** La checada que un ajuste corrige o anula. */
@Serializable
data class ObjetivoAjuste(
    val tipo: String? = null,
    @SerialName("ocurrido_en") val ocurridoEn: String? = null,
)
