/*
 * Draws the branch and schedule pickers for an employee; the caller keeps the selected ids and
 * receives each new choice through the matching callback.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.runtime.Composable
import mx.com.cyvelio.nucleo.ui.componentes.Selector
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoNegocio

// Selectors for branch and schedule; the branch selector only shows when there is more than one branch.
@Composable
fun CamposAsignacion(
    negocio: EstadoNegocio,
    sucursalId: String?,
    horarioId: String?,
    alSucursal: (String?) -> Unit,
    alHorario: (String?) -> Unit
) {
    // A null branch list counts as empty, so no branch selector appears.
    val sucursales = negocio.sucursales ?: emptyList()
    if (sucursales.size > 1) {
        val opciones = sucursales.map { it.id to it.nombre }
        Selector("Sucursal", opciones, sucursalId, alSucursal)
    }
    val horarios = negocio.horarios ?: emptyList()
    // The appended null entry lets the user clear the schedule, sending null to alHorario.
    val opcionesHorario = horarios.map { it.id to it.nombre } +
        (null to "Sin horario (no se calculan retardos ni faltas)")
    Selector("Horario", opcionesHorario, horarioId, alHorario)
}
