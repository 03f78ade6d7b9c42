package mx.com.cyvelio.nucleo.geo

/**
 * Una captura de ubicación de un intento de checado.
 */
data class Ubicacion(
    val lat: Double,
    val lng: Double,
    val precisionM: Double,
    val simulada: Boolean = false,
)
