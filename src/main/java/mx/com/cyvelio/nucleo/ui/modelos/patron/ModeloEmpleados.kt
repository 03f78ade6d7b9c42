/*
 * Holds the employee list screen's state in one StateFlow and refreshes it from the core's patron
 * API. A load fetches employees for the chosen filter and, for the owner, the active devices at
 * the same time, then merges both into one state update. Only the latest load is kept, and a
 * successful termination starts a fresh load.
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
import mx.com.cyvelio.nucleo.patron.Empleado
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

class ModeloEmpleados(
    private val nucleo: Nucleo,
    private val esDueno: Boolean,
    alcance: CoroutineScope? = null,
) : ViewModel() {
    /**
     * A supplied scope takes precedence over viewModelScope for both loads and terminations.
     */
    private val alcance = alcance ?: viewModelScope
    private val _estado = MutableStateFlow(EstadoEmpleados())
    val estado: StateFlow<EstadoEmpleados> = _estado.asStateFlow()

    private var trabajo: Job? = null

    /**
     * Loading starts on construction, so the first collected states show cargando as true.
     */
    init { recargar() }

    fun verBajas(ver: Boolean) {
        if (ver == _estado.value.verBajas) return
        // Clearing the list keeps rows from the other filter off screen while the new load runs.
        _estado.update { it.copy(verBajas = ver, empleados = emptyList()) }
        recargar()
    }

    /** Carga empleados y, para el dueño, los dispositivos (para saber cuáles tienen teléfono). */
    fun recargar() {
        // Cancelling the previous load stops a slower, older result from overwriting a newer one.
        trabajo?.cancel()
        val ver = _estado.value.verBajas
        _estado.update { it.copy(cargando = true, error = null) }
        trabajo = alcance.launch {
            try {
                // If either request fails, coroutineScope cancels the other and rethrows to the
                // catch below.
                coroutineScope {
                    val empleadosDef = async {
                        nucleo.patron.api.empleados(if (ver) "baja" else "activo")
                    }
                    val dispDef = if (esDueno) async { nucleo.patron.api.dispositivos("activo") } else null
                    val empleados = empleadosDef.await()
                    val dispositivos = dispDef?.await()
                    dispositivos?.let { nucleo.patron.olvidarInvitacionesUsadas(it) }
                    // Stays null when the caller is not the owner, unlike an empty set when no
                    // device has an employee.
                    val conTelefono = dispositivos?.mapNotNull { it.empleadoId }?.toSet()
                    // Invitaciones guardadas, limitadas a los empleados de la lista cargada.
                    val guardadas = if (!esDueno) emptySet()
                        else nucleo.patron.invitacionesGuardadas().keys
                    // Example: with saved ids {3, 8} and loaded employees 3 and 5, only {3} is
                    // kept.
                    val invitaciones = guardadas.filter { id -> empleados.any { it.id == id } }.toSet()
                    _estado.update {
                        it.copy(empleados = empleados, conTelefono = conTelefono,
                            conInvitacion = invitaciones, cargando = false)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load is never shown as an error.
                throw e
            } catch (e: Exception) {
                _estado.update { it.copy(cargando = false, error = TextosPatron.error(e)) }
            }
        }
    }

    /** Da de baja al empleado; sus registros se conservan. */
    fun darDeBaja(e: Empleado) {
        // Only the owner may terminate, and only one termination may run at a time.
        if (!esDueno || _estado.value.bajando != null) return
        _estado.update { it.copy(error = null, bajando = e.id, aviso = null) }
        alcance.launch {
            try {
                nucleo.patron.api.baja(e.id)
                nucleo.patron.olvidarInvitacion(e.id)   // olvida su invitación guardada
                _estado.update { it.copy(bajando = null, aviso = "Se dio de baja a ${e.nombre}. Sus registros se conservan.") }
                recargar()
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                // Clearing bajando on failure lets the user retry.
                _estado.update { it.copy(error = TextosPatron.error(ex), bajando = null) }
            }
        }
    }

    fun cerrarAviso() { _estado.update { it.copy(aviso = null) } }

    /** Abre el campo de búsqueda en la cabecera. */
    fun buscar() { _estado.update { it.copy(busqueda = "") } }

    /** Filtra la lista cargada por nombre; null cierra la búsqueda y muestra la lista completa. */
    fun filtrar(texto: String?) { _estado.update { it.copy(busqueda = texto) } }
}
