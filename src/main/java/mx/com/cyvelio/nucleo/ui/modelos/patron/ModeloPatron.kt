/*
 * Holds the business state of the patron user for the UI, which means the company, its branches
 * and its schedules. It also exposes a flag for logging out. On creation it loads all three lists
 * from `nucleo.patron.api` in parallel. It publishes them as one `EstadoNegocio` value through a
 * `StateFlow`. Saved branches and schedules are merged into that value locally rather than
 * reloaded.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.patron.EstadoSesionPatron
import mx.com.cyvelio.nucleo.patron.Horario
import mx.com.cyvelio.nucleo.patron.Sucursal
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * ModeloPatron: carga y mantiene el estado del negocio del usuario patron
 */
class ModeloPatron(
    private val nucleo: Nucleo,
    alcance: CoroutineScope? = null
) : ViewModel() {
    /**
     * An injected scope replaces `viewModelScope`, so jobs launched here live as long as that
     * scope does.
     */
    private val alcance = alcance ?: viewModelScope

    private val _negocio = MutableStateFlow(EstadoNegocio())
    val negocio: StateFlow<EstadoNegocio> = _negocio.asStateFlow()

    private val _cerrando = MutableStateFlow(false)
    val cerrando: StateFlow<Boolean> = _cerrando.asStateFlow()

    /**
     * Holds the latest load job, so `cargar` can tell whether one is still running.
     */
    private var trabajo: Job? = null

    /** Sesión activa del patron, o null si no hay */
    val sesion: EstadoSesionPatron.Activa? get() = nucleo.patron.activa()

    /** `true` cuando la sesión activa es de dueño */
    val esDueno get() = sesion?.esDueno == true

    var altaOfrecida: Boolean = false

    init {
        cargar()
    }

    /** Carga en paralelo empresa, sucursales y horarios */
    fun cargar() {
        // A call made while a load is running is dropped, while a call made after a load has ended
        // or failed starts a new one.
        if (trabajo?.isActive == true) return
        _negocio.update { it.copy(cargando = true, error = null) }
        trabajo = alcance.launch {
            try {
                // If any request fails, `coroutineScope` cancels the other two and rethrows, so
                // the state is never built from partial results.
                coroutineScope {
                    val empresa = async { nucleo.patron.api.empresa() }
                    val sucursales = async { nucleo.patron.api.sucursales() }
                    val horarios = async { nucleo.patron.api.horarios() }
                    // On success the whole state is replaced, so `cargando` and `error` take the
                    // `EstadoNegocio` defaults.
                    _negocio.value = EstadoNegocio(
                        empresa = empresa.await(),
                        sucursales = sucursales.await(),
                        horarios = horarios.await()
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not reported as a load
                // error.
                throw e
            } catch (e: Exception) {
                // On failure the previous lists are kept and only the loading flag and the error
                // message change.
                _negocio.update { it.copy(cargando = false, error = TextosPatron.error(e)) }
            }
        }
    }

    /** Reemplaza o agrega en el estado la sucursal guardada */
    fun sucursalGuardada(s: Sucursal) {
        // A null list counts as empty, and a replaced entry moves to the end, so saving id 2 into
        // [1,2,3] gives [1,3,2].
        _negocio.update { estado ->
            estado.copy(
                sucursales = (estado.sucursales.orEmpty().filter { it.id != s.id }) + s
            )
        }
    }

    /** Reemplaza o agrega en el estado el horario guardado */
    fun horarioGuardado(h: Horario) {
        _negocio.update { estado ->
            estado.copy(
                horarios = (estado.horarios.orEmpty().filter { it.id != h.id }) + h
            )
        }
    }

    fun cerrarSesion() {
        // The flag blocks repeated logouts, and `finally` clears it even when the call fails,
        // whose error is not shown.
        if (_cerrando.value) return
        _cerrando.value = true
        alcance.launch {
            try {
                nucleo.patron.cerrarSesion()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // el error se ignora
            } finally {
                _cerrando.value = false
            }
        }
    }
}
