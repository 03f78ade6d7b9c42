package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Aceptación del consentimiento de reconocimiento facial por parte del empleado.
 */
@Serializable
data class ConsentimientoRostro(
    @SerialName("documento_id") val documentoId: String,
    /** Versión del documento aceptada. */
    val version: Int,
    val aceptado: Boolean,
)
