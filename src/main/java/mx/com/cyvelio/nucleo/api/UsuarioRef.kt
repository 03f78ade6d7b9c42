package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/** Referencia anidada a un usuario. */
@Serializable
public data class UsuarioRef(
    val id: String,
    val nombre: String = "",
)
