/*
 * Challenge types an attempt can be given, each carrying its instruction text.
 */
package mx.com.cyvelio.nucleo.ui.vida

/**
 * Micro-reto que se elige al azar en cada intento: parpadeo (ojos) o giro (ángulo de cabeza).
 */
enum class Reto(val instruccion: String) {
	PARPADEO("Parpadea"),
	GIRO("Gira la cabeza hacia un lado"),
}
