/*
 * Keeps the org chart screen state in one StateFlow and loads it from the core API as soon as the
 * model is built. Each load cancels the previous one and tags itself with the incluirBajas value
 * it requested. Collapsed branches live only in the state and survive reloads.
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
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias

class ModeloOrganigrama(
    private val nucleo: Nucleo,
    private val esDueno: Boolean,
    alcance: CoroutineScope? = null,
) : ViewModel() {

    private var trabajo: Job? = null

    /**
     * When no scope is passed, loads run in viewModelScope and stop when the ViewModel is cleared.
     */
    private val alcance: CoroutineScope = alcance ?: viewModelScope

    private val _estado = MutableStateFlow(EstadoOrganigrama())
    val estado: StateFlow<EstadoOrganigrama> = _estado.asStateFlow()

    /**
     * Runs after the fields above are initialized, which cargar needs.
     */
    init {
        cargar()
    }

    /** Recarga conservando el universo vigente y los colapsados. */
    fun recargar() {
        cargar()
    }

    /** Solo dueño: conmuta el universo (vigentes ↔ + bajas). */
    fun verBajas(si: Boolean) {
        // Non-owners, or a request for the current value, return without reloading.
        if (!esDueno || si == _estado.value.incluirBajas) return
        _estado.update { it.copy(incluirBajas = si) }
        cargar()
    }

    /** Colapsa/expande una rama. */
    fun alternar(id: String) {
        _estado.update {
            it.copy(
                colapsados =
                    if (id in it.colapsados) it.colapsados - id
                    else it.colapsados + id,
            )
        }
    }

    fun expandirTodo() {
        _estado.update { it.copy(colapsados = emptySet()) }
    }

    private fun cargar() {
        // Cancelling first means an older request cannot overwrite a newer one.
        trabajo?.cancel()
        // Read before launching so the reply can be matched to its request.
        val bajas = _estado.value.incluirBajas
        _estado.update { it.copy(cargando = true, error = null) }
        trabajo = alcance.launch {
            try {
                val organigrama = nucleo.patron.api.organigrama(bajas)
                // Se descarta la respuesta si el universo cambió mientras cargaba.
                _estado.update {
                    if (it.incluirBajas == bajas)
                        it.copy(cargando = false, datos = organigrama)
                    else it
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The previous organigrama stays in the state beside the error.
                _estado.update {
                    it.copy(cargando = false, error = TextosAusencias.error(e))
                }
            }
        }
    }
}
