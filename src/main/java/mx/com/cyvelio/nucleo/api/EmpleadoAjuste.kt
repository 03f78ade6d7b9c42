/*
 * Serializable employee record whose numero may be absent and defaults to null.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

@Serializable
data class EmpleadoAjuste(
    val id: String,
    val nombre: String,
    val numero: String? = null,
)
