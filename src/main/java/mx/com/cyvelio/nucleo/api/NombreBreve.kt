package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/**
 * Respuesta que solo trae un `nombre`.
 */
@Serializable
data class NombreBreve(val nombre: String)
