package mx.com.cyvelio.nucleo.rostro

/**
 * Resultado del análisis de un rostro.
 */
sealed interface AnalisisRostro {
    /** No hay análisis disponible */
    data object NoDisponible : AnalisisRostro

    /** Rostro rechazado por [motivo] */
    data class Invalido(val motivo: MotivoRostroInvalido) : AnalisisRostro

    /**
     * Vectores extraídos sobre el rostro alineado; `reflejo` es el del espejo
     */
    class Valido(
        val vector: FloatArray,
        val reflejo: FloatArray?
    ) : AnalisisRostro
}
