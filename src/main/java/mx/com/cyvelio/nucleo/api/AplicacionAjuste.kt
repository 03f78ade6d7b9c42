package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Aplicación de un ajuste: cuándo se aplicó, quién lo aplicó y una nota opcional.
 */
@Serializable
data class AplicacionAjuste(
    val id: String,
    val nota: String? = null,
    @SerialName("aplicado_en") val aplicadoEn: String? = null,
    @SerialName("aplicado_por") val aplicadoPor: PersonaRef? = null,
)
