/*
 * Models consent as unknown, pending with an optional document id, or accepted.
 */
package mx.com.cyvelio.nucleo.rostro

sealed interface EstadoConsentimiento {
    data object Desconocido : EstadoConsentimiento
    data class Pendiente(val documentoId: String?) : EstadoConsentimiento
    data object Aceptado : EstadoConsentimiento
}
