/*
 * Serializable employee record carrying only an id and a nombre.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

@Serializable
data class EmpleadoBreve(
    val id: String,
    val nombre: String,
)
