/*
 * Loads and holds the "hoy" board for the selected sucursal as a StateFlow of EstadoHoy. A load
 * starts at construction and on each actualizar call. The load's coroutine is kept in trabajo, so
 * overlapping calls collapse into one request. elegirSucursal cancels the running load, clears the
 * old board and starts a new load. A response whose sucursal no longer matches the selection drops
 * its board. INTERVALO_MS is a refresh period in milliseconds for callers; nothing here schedules
 * it.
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
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * Lleva el estado del tablero "hoy" de la sucursal elegida.
 */
class ModeloHoy(
    private val nucleo: Nucleo,
    alcance: CoroutineScope? = null,
) : ViewModel() {
    /** Scope de las corrutinas; por omisión, el del ViewModel. */
    private val alcance: CoroutineScope = alcance ?: viewModelScope

    /**
     * Every write goes through update, so a finishing load and elegirSucursal do not overwrite
     * each other's fields.
     */
    private val _estado = MutableStateFlow(EstadoHoy())

    /** Observa el tablero actual y el estado de carga de la pantalla. */
    val estado: StateFlow<EstadoHoy> = _estado.asStateFlow()

    /**
     * The coroutine of the current load, or null before the first one. It serves as the in-flight
     * guard and as the handle that elegirSucursal cancels.
     */
    private var trabajo: Job? = null

    init {
        actualizar()
    }

    /**
     * Carga el tablero. Si ya hay una carga en vuelo no se duplica el pedido.
     */
    fun actualizar() {
        // A call made while a load is active is dropped, not queued, so repeated refreshes cannot
        // stack requests.
        if (trabajo?.isActive == true) return
        // The sucursal is read before launching so that the result can be checked against the
        // selection that was current when the request started.
        val sucursal = _estado.value.sucursalId
        // This clears any earlier error but leaves the current board visible while loading.
        _estado.update { it.copy(cargando = true, error = null) }
        trabajo = alcance.launch {
            try {
                val tablero = nucleo.patron.api.tablero(sucursal)
                // Si mientras tanto cambió la sucursal elegida, este
                // tablero es de la selección anterior.
                _estado.update { estado ->
                    if (estado.sucursalId == sucursal) {
                        estado.copy(tablero = tablero, cargando = false)
                    } else {
                        // For example, a request for sucursal A that returns after B was picked
                        // only turns off cargando; B's own load sets the board.
                        estado.copy(cargando = false)
                    }
                }
            } catch (cancelada: CancellationException) {
                // Rethrown so that a load cancelled by elegirSucursal ends quietly, without an
                // error message.
                throw cancelada
            } catch (error: Exception) {
                _estado.update {
                    // A failed load only adds the message; the board stays as it was.
                    it.copy(cargando = false, error = TextosPatron.error(error))
                }
            }
        }
    }

    /**
     * Cambia la sucursal filtrada y carga su tablero. Se cancela la carga en
     * vuelo: traía el tablero de la selección anterior.
     */
    fun elegirSucursal(id: String?) {
        // Picking the current sucursal again, null included, does nothing and leaves any running
        // load alone.
        if (id == _estado.value.sucursalId) return
        // Cancelling first also makes trabajo inactive, so the actualizar call below is not
        // skipped by its in-flight guard.
        trabajo?.cancel()
        // The board is cleared so that the previous sucursal's data is never shown under the new
        // selection.
        _estado.update { it.copy(sucursalId = id, tablero = null) }
        actualizar()
    }

    companion object {
        /** Intervalo de refresco del tablero, en milisegundos. */
        const val INTERVALO_MS = 60_000L
    }
}
