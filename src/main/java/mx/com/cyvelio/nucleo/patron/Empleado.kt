/*
 * Holds one employee record for serialization, mapping snake_case keys to properties.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and nombre lack defaults, so decoding fails if either key is missing.
 */
@Serializable
data class Empleado(
    val id: String,
    val numero: String? = null,
    val nombre: String,
    val telefono: String? = null,
    val puesto: String? = null,
    @SerialName("sucursal_id") val sucursalId: String? = null,
    @SerialName("horario_id") val horarioId: String? = null,
    @SerialName("fecha_alta") val fechaAlta: String? = null,
    @SerialName("fecha_baja") val fechaBaja: String? = null,
    val estado: String = "activo",
    @SerialName("tiene_pin_kiosco") val tienePinKiosco: Boolean = false,
    @SerialName("solo_kiosco") val soloKiosco: Boolean = false,
    @SerialName("consentimiento_biometrico") val consentimientoBiometrico: Boolean? = null,
    @SerialName("foto_referencia") val fotoReferencia: FotoReferenciaResumen? = null,
) {
    /**
     * Has no backing field, so it is not serialized; any estado but exactly "activo" yields false.
     */
    val activo: Boolean get() = estado == "activo"
}
