package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.Serializable

/**
 * Cuerpo de la solicitud de URL para subir una foto de rostro.
 * Se envían el tamaño en bytes y el SHA-256 de la imagen.
 */
@Serializable
internal data class SolicitudUrlRostro(val bytes: Int, val sha256: String)
