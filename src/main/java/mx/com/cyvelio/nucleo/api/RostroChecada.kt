/*
 * Serializable float pair: similitud is required, while a missing umbral decodes as null.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

@Serializable
data class RostroChecada(
    val similitud: Float,
    val umbral: Float? = null,
)
