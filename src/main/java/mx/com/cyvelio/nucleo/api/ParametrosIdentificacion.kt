/*
 * Serializable identification settings; fields missing from decoded input take these defaults,
 * including the companion constants.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

@Serializable
data class ParametrosIdentificacion(
    val modelo: String = "sface_2021dec",
    val umbral: Float = UMBRAL_KIOSCO,
    val margen: Float = MARGEN_KIOSCO,
    val intentos: Int = 3,
) {
    /**
     * Compile-time constants, reusable wherever a constant expression is required.
     */
    companion object {
        const val UMBRAL_KIOSCO: Float = 0.45f
        const val MARGEN_KIOSCO: Float = 0.06f
    }
}
