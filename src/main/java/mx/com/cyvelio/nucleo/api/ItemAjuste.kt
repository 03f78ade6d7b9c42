/*
 * Holds one adjustment item decoded from JSON by kotlinx.serialization, with snake_case keys
 * mapped to camelCase properties through @SerialName.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults must be present in the input or decoding fails; the optional ones
 * become null, or false for cuenta and puedeResponder, when their keys are absent.
 */
@Serializable
data class ItemAjuste(
    val id: String,
    val seq: Long,
    @SerialName("hash_corto") val hashCorto: String,
    val empleado: EmpleadoAjuste,
    val accion: String,
    @SerialName("tipo_checada") val tipoChecada: String? = null,
    @SerialName("hora_propuesta") val horaPropuesta: String? = null,
    val motivo: String? = null,
    @SerialName("aclaracion_id") val aclaracionId: String? = null,
    @SerialName("propuesto_en") val propuestoEn: String,
    @SerialName("propuesto_por") val propuestoPor: PersonaRef? = null,
    val objetivo: ObjetivoAjuste? = null,
    val estado: String,
    val cuenta: Boolean = false,
    val respuesta: RespuestaAjusteDada? = null,
    val aplicacion: AplicacionAjuste? = null,
    @SerialName("puede_responder") val puedeResponder: Boolean = false
)
