/*
 * Dismisses an open employee action and forwards the employee held in that action to a callback or
 * to the employees model. It also draws one employee row as a full-width outlined card. Every
 * helper clears the action state before it acts, and each one requires the action to be a specific
 * Accion subtype.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import mx.com.cyvelio.nucleo.patron.Empleado
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloEmpleados
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado

// Each helper closes the open action and then runs the chosen one.
private fun cerrarYElegir(
        alEditar: (Empleado) -> Unit,
        accion: Accion,
        state: MutableState<Accion?>,
    ) {
        // The state is cleared before the callback runs. The cast throws ClassCastException unless
        // the action is Accion.Opciones.
        cambiarAccion(state, null)
        alEditar((accion as Accion.Opciones).e)
    }

private fun cerrarYElegirSinInvitar(
        alReinvitar: (Empleado, Boolean) -> Unit,
        accion: Accion,
        state: MutableState<Accion?>,
    ) {
        cambiarAccion(state, null)
        // Passes false as the flag, so this path differs from cerrarYNuevaInvitacion, which passes
        // true.
        alReinvitar((accion as Accion.Opciones).e, false)
    }

    private fun cerrarYNuevaInvitacion(
        alNuevaInvitacion: (Empleado, Boolean) -> Unit,
        accion: Accion,
        state: MutableState<Accion?>,
    ) {
        cambiarAccion(state, null)
        // The action must be Accion.NuevaInvitacion, and the flag passed is true.
        alNuevaInvitacion((accion as Accion.NuevaInvitacion).e, true)
    }

    private fun cerrarYDarDeBaja(
        estado: ModeloEmpleados,
        accion: Accion,
        state: MutableState<Accion?>,
    ) {
        cambiarAccion(state, null)
        // The action must be Accion.Baja. Its employee goes to the model's darDeBaja.
        estado.darDeBaja((accion as Accion.Baja).e)
    }

@Composable
private fun FilaEmpleado(
    e: Empleado,
    sucursal: String,
    telefonoActivo: Boolean?,
    alPulsar: (() -> Unit)?,
) {
    // The status colours are read once from the composition local and then handed to the row
    // content.
    val c = LocalColoresEstado.current
    val cardColors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        )
    val cardBorder = CardDefaults.outlinedCardBorder()
    // The card is only clickable when a click handler is given.
    if (alPulsar != null) Card(alPulsar, Modifier.fillMaxWidth(), colors = cardColors, border = cardBorder) { filaEmpleadoContenido(e, telefonoActivo, c, sucursal) }
    else Card(Modifier.fillMaxWidth(), colors = cardColors, border = cardBorder) { filaEmpleadoContenido(e, telefonoActivo, c, sucursal) }
}
