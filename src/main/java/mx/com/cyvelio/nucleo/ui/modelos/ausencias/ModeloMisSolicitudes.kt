/*
 * Backs a paged list of the employee's own absence requests alongside the absence summary,
 * exposing everything as one immutable state flow. The first-page load (cargar) replaces the list,
 * and cargarMas appends cursor pages. Both snapshot the pending-only filter and discard their
 * result if the filter changed meanwhile. The summary is mirrored from DatosEmpleado, whose reload
 * is triggered together with every list reload.
 */
package mx.com.cyvelio.nucleo.ui.modelos.ausencias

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
import mx.com.cyvelio.nucleo.ui.modelos.DatosEmpleado
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias

/**
 * Pantalla «Mis solicitudes»: lista de las solicitudes del empleado, paginada
 * por cursor y con filtro de pendientes, junto al resumen de ausencias.
 */
class ModeloMisSolicitudes(
    private val nucleo: Nucleo,
    private val datos: DatosEmpleado,
    alcance: CoroutineScope? = null,
) : ViewModel() {

    /**
     * When a scope is passed in, it is used instead of viewModelScope, so every launch below runs
     * in it.
     */
    private val alcance: CoroutineScope = alcance ?: viewModelScope
    /**
     * The current summary value seeds the state so it is filled before the collector first runs.
     */
    private val _estado = MutableStateFlow(EstadoMisSolicitudes(resumen = datos.ausencias.value))
    val estado: StateFlow<EstadoMisSolicitudes> = _estado.asStateFlow()
    private var trabajo: Job? = null
    /**
     * Set by the first alMostrar only, so the load already started in init is not repeated.
     */
    private var mostrada = false

    init {
        this.alcance.launch {
            // This collector lives as long as the scope and copies every summary emission into the
            // state.
            datos.ausencias.collect { ausencias ->
                _estado.update { it.copy(resumen = ausencias) }
            }
        }
        cargar()
        datos.cargarAusencias()
    }

    /**
     * Llamado al mostrarse la pantalla: la primera vez la carga el `init`; en
     * cada reentrada recarga.
     */
    fun alMostrar() {
        if (!mostrada) {
            mostrada = true
            return
        }
        recargar()
    }

    /** Recarga solicitudes y resumen de ausencias. */
    fun recargar() {
        cargar()
        datos.cargarAusencias()
    }

    /** Filtro de pendientes: vacía la lista y la recarga desde el inicio. */
    fun verSoloPendientes(solo: Boolean) {
        // Re-selecting the same filter would otherwise wipe the loaded list for nothing.
        if (_estado.value.soloPendientes == solo) return
        _estado.update {
            // Clearing the cursor makes cargarMas a no-op until the new first page supplies one.
            it.copy(soloPendientes = solo, solicitudes = emptyList(), siguienteCursor = null)
        }
        cargar()
    }

    /**
     * «Ver más»: carga la página siguiente por cursor y la añade sin repetir
     * solicitudes; sin cursor no hay nada que cargar.
     */
    fun cargarMas() {
        val previo = _estado.value
        val cursor = previo.siguienteCursor ?: return
        // No page is appended while a first load or another page request is in flight.
        if (previo.cargando || previo.cargandoMas) return
        _estado.update { it.copy(cargandoMas = true) }
        alcance.launch {
            try {
                val pagina = nucleo.ausencias.misSolicitudes(previo.soloPendientes, cursor)
                // If the filter changed, the page belongs to the old filter and is dropped.
                // Otherwise, distinctBy keeps the first copy: ids [1,2] plus page [2,3] give
                // [1,2,3].
                _estado.update { actual ->
                    if (actual.soloPendientes != previo.soloPendientes) actual.copy(cargandoMas = false)
                    else actual.copy(
                        solicitudes = (actual.solicitudes + pagina.solicitudes).distinctBy { it.id },
                        siguienteCursor = pagina.siguienteCursor,
                        cargandoMas = false,
                    )
                }
            } catch (t: CancellationException) {
                // Rethrown so cancellation is not shown as an error.
                throw t
            } catch (t: Exception) {
                _estado.update { it.copy(cargandoMas = false, error = TextosAusencias.error(t)) }
            }
        }
    }

    /**
     * Stores a one-off message that cerrarAviso clears.
     */
    fun avisar(texto: String) = _estado.update { it.copy(aviso = texto) }

    fun cerrarAviso() = _estado.update { it.copy(aviso = null) }

    private fun cargar() {
        // Only the latest first-page load may write its result; cargarMas jobs are not cancelled
        // here.
        trabajo?.cancel()
        val solo = _estado.value.soloPendientes
        _estado.update { it.copy(cargando = true, error = null) }
        trabajo = alcance.launch {
            try {
                val pagina = nucleo.ausencias.misSolicitudes(solo)
                // A stale result is ignored, because the load for the newer filter owns cargando
                // and the list.
                _estado.update { actual ->
                    if (actual.soloPendientes != solo) actual
                    else actual.copy(
                        solicitudes = pagina.solicitudes,
                        siguienteCursor = pagina.siguienteCursor,
                        cargando = false,
                    )
                }
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                _estado.update {
                    if (it.soloPendientes != solo) it
                    else it.copy(cargando = false, error = TextosAusencias.error(t))
                }
            }
        }
    }
}
