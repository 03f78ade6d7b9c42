/*
 * Serializable employee reference where id and name are required and the other fields default to
 * null.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key sucursal_id maps to sucursalId.
 */
@Serializable
data class EmpleadoRef(
    val id: String,
    val nombre: String,
    val numero: String? = null,
    @SerialName("sucursal_id") val sucursalId: String? = null,
    val estado: String? = null,
)
