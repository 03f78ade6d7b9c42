package mx.com.cyvelio.nucleo.rostro

/**
 * Frontera de identificación facial.
 */
interface MotorRostros {

    /**
     * True cuando el motor está disponible en este dispositivo.
     */
    val disponible: Boolean

    /** Recorte del rostro para mostrar; por omisión no hay ninguno. */
    suspend fun recortarParaMostrar(jpeg: ByteArray): ByteArray? = null

    /** Recorta el rostro de una foto de referencia. */
    suspend fun recortarReferencia(jpeg: ByteArray): RecorteReferencia

    /**
     * Analiza un frame para decidir si es un rostro utilizable.
     *
     * @param jpeg frame capturado, ya codificado.
     * @param criterios criterios de validación a aplicar.
     * @return el [AnalisisRostro] con el resultado del análisis.
     */
    suspend fun analizar(
        jpeg: ByteArray,
        criterios: CriteriosRostro,
    ): AnalisisRostro
}
