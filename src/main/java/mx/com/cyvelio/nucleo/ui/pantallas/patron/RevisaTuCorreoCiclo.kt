/*
 * Repeats a suspend check, waiting the milliseconds it returns between runs.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/** Ciclo de revisión: repite mientras `revisar` devuelva una espera en ms; termina con null. */
internal suspend fun revisaTuCorreoCiclo(revisar: State<suspend () -> Long?>) {
    // Reads value on every pass, so a swapped lambda takes effect on the next run.
    while (true) { val ms = revisar.value() ?: return; delay(ms) }
}
