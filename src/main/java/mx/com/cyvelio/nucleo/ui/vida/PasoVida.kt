package mx.com.cyvelio.nucleo.ui.vida

/** Resultado de un paso: nuevo estado + si hay que capturar ahora. */
data class PasoVida(
	val estado: EstadoVida,
	val capturar: Boolean = false,
)
