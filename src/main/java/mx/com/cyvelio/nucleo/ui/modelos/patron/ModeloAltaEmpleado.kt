/*
 * Keeps the state of a form that creates one employee and sends it to the backend once. The branch
 * and schedule start as the first entries of the given lists. Edits pass through small updates on
 * one StateFlow. guardar validates the fields, sets guardando, and launches the request. It then
 * stores either the created result or an error text. Once creado is set, further saves and
 * kiosk-only changes are ignored.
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
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.patron.CuerpoEmpleado
import mx.com.cyvelio.nucleo.patron.Horario
import mx.com.cyvelio.nucleo.patron.Sucursal
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

class ModeloAltaEmpleado(
    private val nucleo: Nucleo,
    sucursales: List<Sucursal>,
    horarios: List<Horario>,
    alcance: CoroutineScope? = null,
) : ViewModel() {

    /**
     * A caller may supply the scope where guardar runs its request; otherwise viewModelScope ties
     * the request to this model's lifetime.
     */
    private val alcance = alcance ?: viewModelScope
    /**
     * With empty lists the ids stay null, and the request then sends null for them.
     */
    private val _estado = MutableStateFlow(
        EstadoAltaEmpleado(
            sucursalId = sucursales.firstOrNull()?.id,
            horarioId = horarios.firstOrNull()?.id,
        ),
    )
    val estado: StateFlow<EstadoAltaEmpleado> = _estado.asStateFlow()

    /**
     * Editing a field removes only that field's error, so the other error stays visible until the
     * next save.
     */
    fun cambiarNombre(v: String) = _estado.update { it.copy(nombre = v, errores = it.errores - "nombre") }
    fun cambiarTelefono(v: String) = _estado.update { it.copy(telefono = v, errores = it.errores - "telefono") }
    fun elegirSucursal(id: String?) = _estado.update { it.copy(sucursalId = id) }
    fun elegirHorario(id: String?) = _estado.update { it.copy(horarioId = id) }
    /**
     * After the employee is created, the kiosk-only flag no longer changes.
     */
    fun cambiarSoloKiosco(v: Boolean) = _estado.update { if (it.creado == null) it.copy(soloKiosco = v) else it }

    fun guardar() {
        val estado = _estado.value
        // A second tap while a request runs, or any save after success, does nothing.
        if (estado.guardando || estado.creado != null) return
        // Errors are keyed by field name, and those keys are the ones cleared by cambiarNombre and
        // cambiarTelefono.
        val errores = buildMap {
            Validacion.nombrePersona(estado.nombre)?.let { put("nombre", it) }
            Validacion.telefonoOpcional(estado.telefono)?.let { put("telefono", it) }
        }
        if (errores.isNotEmpty()) {
            _estado.update { it.copy(errores = errores) }
            return
        }
        // guardando is set before launching, so the guard above already sees it.
        _estado.update { it.copy(guardando = true, error = null) }
        alcance.launch {
            try {
                // The request is built from the snapshot taken at entry, not from later edits. The
                // name is trimmed, and a phone of only spaces is sent as null rather than
                // normalized.
                val creado = nucleo.patron.api.crearEmpleado(
                    CuerpoEmpleado(
                        nombre = estado.nombre.trim(),
                        telefono = estado.telefono.ifBlank { null }?.let(Validacion::normalizarTelefono),
                        sucursalId = estado.sucursalId,
                        horarioId = estado.horarioId,
                        soloKiosco = estado.soloKiosco,
                    ),
                )
                _estado.update { it.copy(guardando = false, creado = creado) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that ending the scope stops the coroutine instead of
                // showing up as an error.
                throw e
            } catch (e: Exception) {
                // Clearing guardando here lets the user retry the save.
                _estado.update { it.copy(guardando = false, error = TextosPatron.error(e)) }
            }
        }
    }
}
