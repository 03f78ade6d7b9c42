package mx.com.cyvelio.nucleo.ui.vida

/**
 * Umbrales y tiempos de la prueba de vida: umbrales de ojos para el parpadeo, ángulos de
 * cabeza para el giro y la foto, y tiempos máximos en milisegundos.
 */
data class ParametrosVida(
	val ojoCerrado: Float = 0.20f,
	val ojoAbierto: Float = 0.80f,
	val anguloGiro: Float = 20f,
	val maxRetoMs: Long = 6_000L,
	val maxBusquedaMs: Long = 6_000L,
	// Ángulo absoluto de cabeza (Rostro.anguloY) por debajo del cual la orientación se considera
	// frontal para la foto.
	val anguloFrontal: Float = 15f,
	// Tiempo máximo de espera para la foto.
	val maxEsperaFotoMs: Long = 1_500L,
	// Tiempo máximo sin verse el rostro mientras se toma la foto.
	val maxSinRostroFotoMs: Long = 3_000L,
)
