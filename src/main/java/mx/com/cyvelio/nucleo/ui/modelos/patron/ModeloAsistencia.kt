/*
 * Loads one employee's attendance for the seven days starting at lunes and exposes it as a
 * StateFlow. Loading starts at construction and repeats on each call to recargar. A failed load
 * keeps the last data and adds an error text.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/** Asistencia de un empleado por semana, de lunes a domingo, cargada del backend. */
class ModeloAsistencia(
    private val nucleo: Nucleo,
    private val empleadoId: String,
    private val lunes: LocalDate,
    alcance: CoroutineScope? = null,
) : ViewModel() {

    /**
     * An injected scope replaces viewModelScope for the loading coroutine.
     */
    private val alcance = alcance ?: viewModelScope
    private val _estado = MutableStateFlow(EstadoAsistencia())
    val estado: StateFlow<EstadoAsistencia> = _estado.asStateFlow()

    /**
     * This block must stay below _estado, because Kotlin runs initializers in order and recargar
     * writes to that field.
     */
    init { recargar() }

    fun recargar() {
        // Previously loaded attendance stays visible while reloading; only the old error is
        // cleared.
        _estado.update { it.copy(cargando = true, error = null) }
        alcance.launch {
            try {
                // A Monday plus 6 days is that week's Sunday, so both ends are inclusive and the
                // range covers 7 days.
                val domingo = lunes.plus(6, DateTimeUnit.DAY)
                val asistencia = nucleo.patron.api.asistencia(
                    empleadoId, lunes.toString(), domingo.toString(),
                )
                // On success the whole state is replaced, which drops any earlier error.
                _estado.value = EstadoAsistencia(datos = asistencia, cargando = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the last loaded attendance is kept alongside the error.
                _estado.update { it.copy(cargando = false, error = TextosPatron.error(e)) }
            }
        }
    }
}
