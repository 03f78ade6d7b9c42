package mx.com.cyvelio.nucleo.kiosco

import mx.com.cyvelio.nucleo.rostro.MotivoSinCoincidencia

/** Resultado de identificar un rostro en el kiosco. */
sealed interface IdentificacionKiosco {
    /** Reconocido: empleado con su similitud y la segunda mejor, si la hay. */
    data class Reconocido(
        val empleado: EmpleadoKiosco,
        val similitud: Float,
        val segunda: Float?,
    ) : IdentificacionKiosco

    /** No reconocido, con el motivo y las mejores similitudes, si las hay. */
    data class NoReconocido(
        val motivo: MotivoSinCoincidencia?,
        val mejor: Float?,
        val segunda: Float?,
        val capturaInvalida: Boolean,
    ) : IdentificacionKiosco

    /** La plantilla trae cero personas. No hay qué comparar. */
    data class SinPersonas(val nuncaConsultada: Boolean) : IdentificacionKiosco

    /** No hay comparador disponible. */
    data object SinComparador : IdentificacionKiosco
}
