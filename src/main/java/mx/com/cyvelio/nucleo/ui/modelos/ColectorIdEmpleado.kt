/*
 * Passes on the employee id from each session state. A null state, any state other than Activa, or
 * an Activa state without an employee all pass on null.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.FlowCollector

import mx.com.cyvelio.nucleo.sesion.EstadoSesion

/** Reemite el id del empleado activo (null si no hay sesión activa). */
class ColectorIdEmpleado(
    private val colectorSalida: FlowCollector<String?>,
) : FlowCollector<EstadoSesion?> {
    override suspend fun emit(value: EstadoSesion?) {
        colectorSalida.emit((value as? EstadoSesion.Activa)?.empleado?.id)
    }
}
