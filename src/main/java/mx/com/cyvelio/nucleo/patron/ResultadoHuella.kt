/*
 * Sealed outcome of a fingerprint signing prompt: the signature, or why there is none.
 */
package mx.com.cyvelio.nucleo.patron

sealed interface ResultadoHuella {
    /** Firma hecha con la llave del dispositivo. */
    class Firmada(val firma: ByteArray) : ResultadoHuella
    data object Cancelada : ResultadoHuella
    /** Demasiados intentos; el sensor está bloqueado por un tiempo. */
    data object Bloqueada : ResultadoHuella
    data class Fallo(val mensaje: String) : ResultadoHuella
    /** La llave dejó de servir (p. ej. se registró una huella nueva). */
    data object LlaveInvalidada : ResultadoHuella
}
