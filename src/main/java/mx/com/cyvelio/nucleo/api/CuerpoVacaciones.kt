/*
 * Serializable value holding two required strings and an optional comentario.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Because of EncodeDefault.Mode.NEVER, comentario is left out of the encoded output while it
 * equals its null default.
 */
@Serializable
data class CuerpoVacaciones(
    val desde: String,
    val hasta: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val comentario: String? = null
)
