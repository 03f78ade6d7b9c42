/*
 * Serializable comparison settings with defaults for every field, so missing JSON keys fall back
 * to them; bloqueoMin reads the key bloqueo_min.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Parámetros de comparación.
@Serializable
data class ParametrosComparacion(
    val modelo: String = MODELO_SFACE,
    val umbral: Float = UMBRAL_SFACE,
    val intentos: Int = 3,
    @SerialName("bloqueo_min") val bloqueoMin: Int = 15,
) {
    /**
     * Defaults for modelo and umbral are kept together, so changing the model should come with a
     * matching threshold.
     */
    companion object {
        const val MODELO_SFACE = "sface_2021dec"
        const val UMBRAL_SFACE = 0.363f
    }
}
