package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/**
 * Detalle de error a nivel de campo.
 */
@Serializable
data class ErrorCampo(
    val campo: String,
    val mensaje: String,
)
