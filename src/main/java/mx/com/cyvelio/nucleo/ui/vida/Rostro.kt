package mx.com.cyvelio.nucleo.ui.vida

/**
 * Datos del rostro detectado: probabilidades de ojos abiertos (eje del parpadeo) y
 * anguloY (eje del giro).
 */
data class Rostro(
	val ojoIzquierdoAbierto: Float?, // probabilidad; puede ser null
	val ojoDerechoAbierto: Float?,
	val anguloY: Float, // giro en el eje Y
)
