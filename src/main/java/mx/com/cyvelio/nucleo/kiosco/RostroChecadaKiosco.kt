package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.Serializable

/**
 * Resultado de identificación 1:N sobre una plantilla de kiosco.
 * [similitud] es la coincidencia del ganador; [segunda] la mejor coincidencia
 * de OTRO rostro o null.
 */
@Serializable
data class RostroChecadaKiosco(val similitud: Float, val segunda: Float? = null)
