/*
 * Picks which known employee a face capture matches by scoring each employee with the best
 * similarity among their compatible references, then checking the threshold before the margin. It
 * keeps no state between calls.
 */
package mx.com.cyvelio.nucleo.rostro

/**
 * Decide qué rostro conocido coincide con una captura. Recibe candidatos ya
 * leídos y devuelve un veredicto.
 *
 * Es *1:N*: compara la captura contra todas las referencias candidatas y
 * se queda con el empleado cuya similitud sea mejor, siempre que supere el
 * [umbral] y que supere a la segunda opción por al menos [margen]. Ese margen
 * sirve para rechazar casos donde dos empleados parecen la misma persona: más
 * vale no identificar que identificar a la persona equivocada.
 */
object IdentificadorRostros {

    /**
     * Candidates whose vector length differs from the capture are dropped, and so are employees
     * whose score comes out NaN, so both cases count as no candidates.
     */
    fun identificar(
        captura: FloatArray,
        candidatos: List<CandidatoRostro>,
        umbral: Float,
        margen: Float,
    ): ResultadoIdentificacion {
        // Una referencia de otra dimensión no es comparable: se ignora.
        val compatibles = candidatos.filter { it.referencia.vector.size == captura.size }

        // Se toma la mejor similitud de cada empleado entre todas sus referencias.
        val mejorPorEmpleado = compatibles
            .groupBy { it.empleadoId }
            .mapValues { (_, refs) ->
                refs.maxOf { it.referencia.similitud(captura) }
            }
            .filterValues { !it.isNaN() }

        // Highest score comes first, and with a single employee the second value is null, so the
        // margin check is skipped.
        val ranking = mejorPorEmpleado.entries.sortedByDescending { it.value }
        val mejor = ranking.firstOrNull() ?: return ResultadoIdentificacion.SinCoincidencia(
            motivo = MotivoSinCoincidencia.SIN_CANDIDATOS,
            mejor = null,
            segunda = null,
        )
        val segundoValor = ranking.getOrNull(1)?.value

        // Example: umbral 0.6 and best 0.55 gives BAJO_UMBRAL even with no runner-up.
        if (mejor.value < umbral) {
            return ResultadoIdentificacion.SinCoincidencia(
                motivo = MotivoSinCoincidencia.BAJO_UMBRAL,
                mejor = mejor.value,
                segunda = segundoValor,
            )
        }
        // Example: best 0.82, second 0.78 and margen 0.05 give a gap of 0.04, which falls short,
        // so the result is AMBIGUO; a gap equal to margen passes.
        if (segundoValor != null && mejor.value - segundoValor < margen) {
            return ResultadoIdentificacion.SinCoincidencia(
                motivo = MotivoSinCoincidencia.AMBIGUO,
                mejor = mejor.value,
                segunda = segundoValor,
            )
        }
        return ResultadoIdentificacion.Identificado(
            empleadoId = mejor.key,
            similitud = mejor.value,
            segunda = segundoValor,
        )
    }
}
