package mx.com.cyvelio.nucleo.rostro

/** Rostro detectado en la captura. */
data class RostroDetectado(
    val izquierda: Float,
    val arriba: Float,
    val ancho: Float,
    val alto: Float,
    /** Giro de la cabeza sobre el eje X. */
    val giroX: Float,
    /** Giro de la cabeza sobre el eje Y. */
    val giroY: Float,
    /** Giro de la cabeza sobre el eje Z. */
    val giroZ: Float,
    /** Apertura del ojo izquierdo; null si no reportada. */
    val ojoIzquierdoAbierto: Float? = null,
    /** Apertura del ojo derecho; null si no reportada. */
    val ojoDerechoAbierto: Float? = null,
    /** Puntos faciales del rostro, si los hay. */
    val puntos: PuntosRostro?,
)
