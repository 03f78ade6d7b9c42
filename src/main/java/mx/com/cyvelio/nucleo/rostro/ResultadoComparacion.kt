/*
 * Models the three outcomes of checking one capture against a known employee as a sealed
 * interface, so a `when` over it can be exhaustive. Every case exposes a nullable similarity,
 * which only Coincide guarantees to be non-null.
 */
package mx.com.cyvelio.nucleo.rostro

/**
 * Resultado de contrastar una captura contra un empleado conocido.
 * [NoCoincide] agrega lo necesario para el feedback y la política
 * local de intentos: número de intento, máximo permitido y el bloqueo vigente
 * si se excedió. [SinComparador] declara que no hay comparador disponible.
 */
sealed interface ResultadoComparacion {
    /** Similitud de la captura contra el empleado, cuando se midió. */
    val similitud: Float?

    data class Coincide(
        override val similitud: Float,
    ) : ResultadoComparacion

    /**
     * No coincidió: similitud medida, número de intento,
     * máximo de intentos antes del bloqueo y el vencimiento del bloqueo
     * en ms, o null si no hay bloqueo. [capturaInvalida] indica que la
     * captura no fue válida para comparar.
     */
    data class NoCoincide(
        override val similitud: Float?,
        val intento: Int,
        val maximo: Int,
        val bloqueadoHastaMs: Long?,
        val capturaInvalida: Boolean,
    ) : ResultadoComparacion

    /**
     * A singleton for the case where no comparison ran, so it carries no attempt count or lockout
     * state.
     */
    data object SinComparador : ResultadoComparacion {
        /**
         * This is always null because nothing was measured.
         */
        override val similitud: Float? = null
    }
}
