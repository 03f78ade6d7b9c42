package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/** Tipo de permiso (referencia). */
@Serializable
data class TipoPermisoRef(
    val id: String,
    val clave: String = "",
    val nombre: String = "",
)
