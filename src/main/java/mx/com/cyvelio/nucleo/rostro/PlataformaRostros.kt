package mx.com.cyvelio.nucleo.rostro

/**
 * Las tres operaciones que dependen de la plataforma.
 */
interface PlataformaRostros {

    /**
     * Ejecuta la detección sobre el JPEG y devuelve los rostros encontrados
     * junto con la imagen decodificada, a un lado ≤ [ladoMaximo].
     */
    suspend fun detectar(jpeg: ByteArray, ladoMaximo: Int): Deteccion?

    /**
     * Recorta la [recorte] del JPEG, escalado a [ladoMaximo], como JPEG.
     * `null` si falla.
     */
    suspend fun recortar(jpeg: ByteArray, recorte: Recorte, ladoMaximo: Int): ByteArray?

    /**
     * Vector del modelo para un rostro alineado.
     */
    suspend fun vector(entrada: FloatArray): FloatArray
}
