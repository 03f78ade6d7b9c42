package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.rostro.EntradaReferencia

/**
 * Plantilla facial de UNA persona para el modo kiosco.
 */
@Serializable
data class RostroKiosco(
    val referencia: EntradaReferencia,
    @SerialName("consentimiento_aceptado") val consentimientoAceptado: Boolean = false,
    @SerialName("nombre_corto") val nombreCorto: String? = null,
    val numero: String? = null,
)
