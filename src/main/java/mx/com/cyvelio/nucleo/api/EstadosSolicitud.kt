/*
 * Defines request states as compile-time string constants, so code compares plain lowercase text
 * values.
 */
package mx.com.cyvelio.nucleo.api

/**
 * Estados posibles de una solicitud.
 */
object EstadosSolicitud {
    const val PENDIENTE = "pendiente"
    const val APROBADA = "aprobada"
    const val RECHAZADA = "rechazada"
    const val CANCELADA = "cancelada"
    const val ANULADA = "anulada"
}
