/*
 * Sealed outcome of validation: a valid capture carries the detected face, while an invalid one
 * carries only its reason.
 */
package mx.com.cyvelio.nucleo.rostro

/** Resultado de validar una captura. */
sealed interface ResultadoValidacion {
    data class Valido(val rostro: RostroDetectado) : ResultadoValidacion

    data class Invalido(val motivo: MotivoRostroInvalido) : ResultadoValidacion
}
