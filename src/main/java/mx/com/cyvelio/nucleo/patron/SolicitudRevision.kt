/*
 * Serializable request body that carries a review decision string and a note.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding requires both.
 */
@Serializable
internal data class SolicitudRevision(val decision: String, val nota: String)
