package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/**
 * Projection liviana de una empresa.
 */
@Serializable
data class EmpresaBreve(
    val id: String,
    val nombre: String,
)
