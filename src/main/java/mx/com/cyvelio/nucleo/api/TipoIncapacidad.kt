package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/** Tipo de incapacidad: clave que se envía y nombre que se muestra. */
@Serializable
data class TipoIncapacidad(
    val clave: String,
    val nombre: String,
)
