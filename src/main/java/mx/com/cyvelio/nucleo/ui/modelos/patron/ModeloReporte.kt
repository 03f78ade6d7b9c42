/*
 * Holds the weekly report state (the shown week, the starting week, the server's data, and loading
 * and error flags) and exposes it as a read-only StateFlow. Every load cancels the previous job,
 * marks loading, fetches by the week's start date, and writes the result only if the shown week
 * has not changed. Moving to another week clears the old data first. Moving forward stops once the
 * state reports the current week.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.ui.textos.Semana
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * Cerebro del reporte semanal: qué semana se mira y lo que el servidor reporta
 * de ella. Carga al crearse, recarga al mover la semana y recarga a mano.
 */
class ModeloReporte(
    private val nucleo: Nucleo,
    zona: TimeZone,
    alcance: CoroutineScope? = null,
) : ViewModel() {

    /**
     * Loads launch in a supplied scope when one is given; otherwise they use viewModelScope and
     * end when the ViewModel is cleared.
     */
    private val alcance = alcance ?: viewModelScope

    /**
     * The same week is passed twice, so the shown week starts equal to the week of
     * nucleo.ahoraOficialMs() in the given zone.
     */
    private val _estado = MutableStateFlow(
        Semana.de(nucleo.ahoraOficialMs(), zona).let { semana -> EstadoReporte(semana, semana) },
    )

    val estado: StateFlow<EstadoReporte> = _estado.asStateFlow()

    private var trabajo: Job? = null

    init {
        // The starting week loads right on construction, so no call is needed to see the first
        // report.
        cargar()
    }

    /** Mueve el corte a la semana anterior y la recarga. */
    fun anterior() = irA(_estado.value.semana.anterior())

    /**
     * Mueve el corte a la semana siguiente y la recarga. No avanza más allá de la
     * semana en curso.
     */
    fun siguiente() {
        val estado = _estado.value
        if (estado.esActual) return
        irA(estado.semana.siguiente())
    }

    /** Recarga la semana ya mostrada. */
    fun recargar() = cargar()

    private fun irA(semana: Semana) {
        // Se vacía de una vez lo anterior.
        _estado.update { it.copy(semana = semana, datos = null, error = null) }
        cargar()
    }

    private fun cargar() {
        // Any load still running is cancelled, so only the newest request normally reaches the
        // state.
        trabajo?.cancel()
        // The week is captured before launching and compared with the state later to drop stale
        // answers.
        val semana = _estado.value.semana
        _estado.update { it.copy(cargando = true, error = null) }
        trabajo = alcance.launch {
            try {
                val semanas = nucleo.patron.api.semanas(semana.inicio.toString())
                // Solo entra si el corte no cambió mientras volaba.
                _estado.update { estado ->
                    if (estado.semana == semana) estado.copy(datos = semanas, cargando = false) else estado
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load ends quietly instead of being caught below and
                // shown as an error.
                throw e
            } catch (e: Exception) {
                _estado.update { estado ->
                    if (estado.semana == semana) {
                        estado.copy(error = TextosPatron.error(e), cargando = false)
                    } else {
                        estado
                    }
                }
            }
        }
    }
}
