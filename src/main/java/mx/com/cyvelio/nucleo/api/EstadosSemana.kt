/*
 * Groups week states as compile-time string constants compared or stored as plain text.
 */
package mx.com.cyvelio.nucleo.api

/**
 * Estados posibles de una semana.
 */
object EstadosSemana {
    const val PENDIENTE = "pendiente"
    const val EN_ACLARACION = "en_aclaracion"
    const val SIN_RESPUESTA = "sin_respuesta"
    const val CONFIRMADA = "confirmada"
}
