/*
 * Renders the employee row at one index of items as a lazy-list item. It reads the branch name
 * from negocio, checks whether the current state's phone set holds the employee's id, and passes
 * FilaEmpleado an options callback only when allowed. That callback writes Accion.Opciones into
 * the shared accion state rather than acting directly.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import mx.com.cyvelio.nucleo.patron.Empleado
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoEmpleados
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoNegocio

private class PantallaEmpleadosItemsContent(
    private val items: List<Empleado>,
    private val negocio: EstadoNegocio,
    private val esDueno: Boolean,
    private val estado: State<EstadoEmpleados>,
    private val accion: MutableState<Accion?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    @Suppress("UnusedParameter")
    override fun invoke(scope: LazyItemScope, i: Int) {
        val empleado = items[i]
        val sucursal = empleado.sucursalId?.let(negocio::nombreSucursal)
        val conTelefono = estado.value.conTelefono
        // Null when conTelefono is null; otherwise true or false depending on whether the id is in
        // the set.
        val telOk = conTelefono?.contains(empleado.id)
        FilaEmpleado(
            empleado,
            sucursal,
            telOk,
            // Only the owner can open options, and only for active employees
            if (esDueno && empleado.activo) {
                // Keyed on empleado, so the same callback instance is kept across recompositions
                // until a different employee is shown at this index.
                remember(empleado) { { accion.value = Accion.Opciones(empleado) } }
            } else {
                null
            },
        )
    }
}
