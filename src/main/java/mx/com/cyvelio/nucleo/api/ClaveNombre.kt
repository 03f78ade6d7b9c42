package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/**
 * Par `{clave, nombre}`; si falta el nombre se usa la clave.
 */
@Serializable
data class ClaveNombre(
    val clave: String,
    val nombre: String = clave,
)
