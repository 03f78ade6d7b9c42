/*
 * Defines two fixed sets of face-shot thresholds: REFERENCIA is stricter on every rotation, width
 * and luminance bound and also sets an eyes-open minimum, while CAPTURA loosens them all.
 */
package mx.com.cyvelio.nucleo.rostro

/**
 * Umbrales de calidad para una toma de rostro: [REFERENCIA] (la más exigente) y [CAPTURA]
 * (más permisiva). Para afinar un umbral se parte de una instancia y se usa `copy()`.
 *
 * `ojosAbiertosMinimo` es `null` cuando no se exigen ojos abiertos.
 */
data class CriteriosRostro(
    val maxGiroX: Float,
    val maxGiroY: Float,
    val maxGiroZ: Float,
    val anchoMinimoPx: Float,
    val luminanciaMinima: Int,
    val luminanciaMaxima: Int,
    val ojosAbiertosMinimo: Float?,
    val conReflejo: Boolean,
) {
    companion object {
        /**
         * Example: a face 100 px wide falls below this set's 112 minimum but clears CAPTURA's 64.
         */
        val REFERENCIA =
            CriteriosRostro(
                maxGiroX = 20f,
                maxGiroY = 15f,
                maxGiroZ = 15f,
                anchoMinimoPx = 112f,
                luminanciaMinima = 50,
                luminanciaMaxima = 215,
                ojosAbiertosMinimo = 0.4f,
                conReflejo = true,
            )
        /**
         * The luminance window 30..235 is wider than REFERENCIA's 50..215, and the null eyes-open
         * value drops that check.
         */
        val CAPTURA =
            CriteriosRostro(
                maxGiroX = 25f,
                maxGiroY = 25f,
                maxGiroZ = 25f,
                anchoMinimoPx = 64f,
                luminanciaMinima = 30,
                luminanciaMaxima = 235,
                ojosAbiertosMinimo = null,
                conReflejo = false,
            )
    }
}
