package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.Serializable

/** Referencia a una entidad que sólo importa por id + nombre. */
@Serializable
data class IdNombre(val id: String, val nombre: String = "")
