/*
 * Advances the liveness state one frame at a time through MaquinaPruebaVida.siguiente and
 * publishes it as a read-only StateFlow. The photo, camera and retry callbacks change that same
 * state with conditional updates.
 */
package mx.com.cyvelio.nucleo.ui.vida

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// Mantiene el estado de la prueba de vida en un StateFlow y decide cuándo capturar.
// La lógica pura vive en MaquinaPruebaVida.
class ProcesadorPruebaVida(
	private val parametros: ParametrosVida = ParametrosVida(),
	private val elegirReto: () -> Reto = { Reto.entries.random() },
) {
	private val _estado = MutableStateFlow<EstadoVida>(EstadoVida.Iniciando)
	val estado: StateFlow<EstadoVida> = _estado.asStateFlow()

	val maxRetoMs: Long get() = parametros.maxRetoMs

	fun procesar(f: Fotograma): Boolean {
		while (true) {
			val actual = _estado.value
			val paso = MaquinaPruebaVida.siguiente(actual, f, parametros, elegirReto)
			// If the step returns the same instance, nothing is written. Otherwise compareAndSet
			// fails when another caller changed the state after it was read, and the loop
			// recomputes the step from the newer state.
			if (paso.estado === actual || _estado.compareAndSet(actual, paso.estado)) return paso.capturar
		}
	}

	// La foto quedó guardada: pasa de GuardandoFoto a Lista.
	fun fotoLista(jpeg: ByteArray) {
		_estado.update { actual -> if (actual is EstadoVida.GuardandoFoto) EstadoVida.Lista(jpeg) else actual }
	}

	// Marca fallo de cámara salvo que la prueba ya esté Lista.
	fun falloCamara() {
		// A Lista result is never overwritten, so a late camera error cannot undo a finished test.
		_estado.update { actual -> if (actual is EstadoVida.Lista) actual else EstadoVida.Fallida(MotivoFalla.CAMARA) }
	}

	fun reintentar() {
		_estado.value = EstadoVida.Iniciando
	}

	// Fracción del tiempo de reto transcurrido, acotada a [0, 1].
	fun fraccionReto(e: EstadoVida.EnReto): Float =
		(e.transcurridoMs.toFloat() / parametros.maxRetoMs).coerceIn(0f, 1f)
}
