/*
 * Only computes target sizes and never touches image data. It returns the input size unchanged
 * when it already fits.
 */
package mx.com.cyvelio.nucleo.ui.vida

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Calcula las dimensiones de la foto reducida: el lado mayor no pasa de
 * [LADO_MAXIMO] y se conserva la proporción.
 */
object FotoChecada {
    const val LADO_MAXIMO = 640
    const val CALIDAD_JPEG = 70

    fun dimensiones(ancho: Int, alto: Int, ladoMaximo: Int = LADO_MAXIMO): Pair<Int, Int> {
        require(ancho > 0 && alto > 0) { "Dimensiones inválidas" }
        val lado = max(ancho, alto)
        if (lado <= ladoMaximo) return ancho to alto
        // For example, 1280x720 gives factor 0.5 and 640x360. A thin 2000x1 image gives 0.32 for
        // the short side, which rounds to 0 and is raised to 1.
        val factor = ladoMaximo.toDouble() / lado
        return if (ancho >= alto) {
            ladoMaximo to max(1, (alto * factor).roundToInt())
        } else {
            max(1, (ancho * factor).roundToInt()) to ladoMaximo
        }
    }
}
