/*
 * Sealed outcome of a search: either a winning employee or no match, and both carry the runner-up
 * similarity when there was one.
 */
package mx.com.cyvelio.nucleo.rostro

/**
 * Resultado de buscar a la persona de una captura.
 * [Identificado] trae al empleado ganador con su similitud y la
 * similitud del segundo lugar, si la hubo.
 */
sealed interface ResultadoIdentificacion {
    data class Identificado(
        val empleadoId: String,
        val similitud: Float,
        val segunda: Float?,
    ) : ResultadoIdentificacion

    /**
     * Here the best similarity is also nullable, and the reason is given in motivo.
     */
    data class SinCoincidencia(
        val motivo: MotivoSinCoincidencia,
        val mejor: Float?,
        val segunda: Float?,
    ) : ResultadoIdentificacion
}
