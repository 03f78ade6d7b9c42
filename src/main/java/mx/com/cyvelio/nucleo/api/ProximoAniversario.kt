package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/**
 * Cuanto falta para el proximo aniversario de un elemento.
 */
@Serializable
data class ProximoAniversario(
    val aniversario: String,
    val anios: Int,
    val dias: Int
)
