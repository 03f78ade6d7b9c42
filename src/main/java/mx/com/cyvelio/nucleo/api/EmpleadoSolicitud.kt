/*
 * Serializable employee record with id, name and an optional number that defaults to null when
 * absent.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

@Serializable
data class EmpleadoSolicitud(
    val id: String,
    val nombre: String,
    val numero: String? = null,
)
