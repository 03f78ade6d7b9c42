/*
 * Serializable employee record; optional fields default to null when absent, and sucursalId is
 * read and written under the key sucursal_id.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmpleadoYo(
    val id: String,
    val nombre: String,
    val numero: String? = null,
    @SerialName("sucursal_id") val sucursalId: String? = null,
)
