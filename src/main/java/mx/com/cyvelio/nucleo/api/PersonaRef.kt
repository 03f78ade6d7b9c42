package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/** Referencia mínima a una persona. `nombre` es opcional. */
@Serializable
data class PersonaRef(
    val id: String,
    val nombre: String? = null,
)
