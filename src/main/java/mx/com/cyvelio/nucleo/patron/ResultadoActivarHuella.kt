/*
 * Sealed outcome of enabling fingerprint: activated, cancelled, or failed with a message.
 */
package mx.com.cyvelio.nucleo.patron

sealed interface ResultadoActivarHuella {
    data object Activada : ResultadoActivarHuella
    data object Cancelada : ResultadoActivarHuella
    data class Fallo(val mensaje: String) : ResultadoActivarHuella
}
