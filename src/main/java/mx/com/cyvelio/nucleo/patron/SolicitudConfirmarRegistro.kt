/*
 * Serializable request with one required token, whose JSON key is the property name.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.Serializable

@Serializable
data class SolicitudConfirmarRegistro(val token: String)
