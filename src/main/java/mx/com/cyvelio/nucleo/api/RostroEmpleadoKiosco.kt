/*
 * Serializable record with a required empleado_id and optional fields, three of them mapped to
 * snake_case JSON keys.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults: null, or false for consent.
 */
@Serializable
data class RostroEmpleadoKiosco(
    @SerialName("empleado_id") val empleadoId: String,
    @SerialName("nombre_corto") val nombreCorto: String? = null,
    val numero: String? = null,
    val referencia: ReferenciaDispositivo? = null,
    @SerialName("consentimiento_aceptado") val consentimientoAceptado: Boolean = false,
)
