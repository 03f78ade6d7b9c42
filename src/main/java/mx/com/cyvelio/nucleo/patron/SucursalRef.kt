package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.Serializable

/** Referencia a una sucursal; el nombre es opcional. */
@Serializable
data class SucursalRef(
    val id: String,
    val nombre: String? = null
)
