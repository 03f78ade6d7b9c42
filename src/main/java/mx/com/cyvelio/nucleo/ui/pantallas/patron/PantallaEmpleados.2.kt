/*
 * Shows a business's employee list with at most one dialog over it, chosen by the local `accion`
 * state. The list body comes from contenidoEmpleados inside a LazyColumn, which gets a callback
 * that sets `accion`. The `when` block below maps that value to an AlertDialog. The options dialog
 * reads pending and invitation status from the model's state. The invitation and removal
 * confirmations hand their work to reenviarInvitacion and confirmarBaja, which get a setter so
 * they can change or clear `accion`.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import mx.com.cyvelio.nucleo.patron.Empleado
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoNegocio
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloEmpleados
import mx.com.cyvelio.nucleo.ui.tema.localColoresEstado

/**
 * `alMostrarQr` is used only from the dialogs. The nullable callbacks are passed on unchanged:
 * `alVerOrganigrama` to the list content and `alFotoReferencia` to the options dialog.
 */
@Composable
fun PantallaEmpleados(
    modelo: ModeloEmpleados,
    negocio: EstadoNegocio,
    /** Si el usuario actual es dueño del negocio. */
    esDueno: Boolean,
    alAgregar: () -> Unit,
    alMostrarQr: (Empleado, Boolean) -> Unit,
    /** Abre la pantalla del organigrama. */
    alVerOrganigrama: (() -> Unit)? = null,
    alFotoReferencia: ((Empleado) -> Unit)? = null,
) {
    // Any new value from `modelo.estado` recomposes both the list and any open options dialog.
    val estado by modelo.estado.collectAsState()
    // Diálogo abierto sobre un empleado; null si no hay ninguno.
    var accion by remember { mutableStateOf<Accion?>(null) }

    // The Box fills the screen and places its child at top center, so a column narrower than the
    // screen stays horizontally centered.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            Modifier.anchoLegible().fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // `scope = this` hands over the LazyListScope so the helper can add items;
            // `alCambiarAccion` is how a list item opens a dialog.
            contenidoEmpleados(
                esDueno = esDueno, negocio = negocio, empleados = modelo, alVerOrganigrama = alVerOrganigrama,
                estado = estado, alAgregar = alAgregar, alCambiarAccion = { accion = it }, scope = this,
            )
        }
    }

    // Binding to `a` gives a stable smart-cast; because `accion` holds a single value, opening one
    // dialog replaces any other.
    when (val a = accion) {
        is Accion.Opciones -> {
            // These two values are recomputed on every recomposition from the latest state, so the
            // dialog follows model changes while open.
            val pendiente = estado.pendiente(a.e.id)
            val conInvitacion = a.e.id in estado.conInvitacion
            // There is no confirm button, only "Cerrar". ContenidoOpciones gets the same setter,
            // so choosing an option can swap this dialog for another Accion.
            AlertDialog(
                onDismissRequest = { accion = null },
                confirmButton = {},
                dismissButton = { TextButton(onClick = { accion = null }) { Text("Cerrar") } },
                title = { Text(a.e.nombre) },
                text = {
                    ContenidoOpciones(a, alFotoReferencia, { accion = it }, estado, pendiente, conInvitacion, alMostrarQr)
                },
            )
        }
        is Accion.NuevaInvitacion -> AlertDialog(
            onDismissRequest = { accion = null },
            title = { Text("¿Invitar a usarlo?") },
            text = { Text("La invitación anterior deja de servir. Cuando ${a.e.nombre} active la app con la nueva, su teléfono actual dejará de checar.") },
            confirmButton = { TextButton(onClick = { reenviarInvitacion(alMostrarQr, a) { accion = it } }) { Text("Sí, invitar") } },
            dismissButton = { TextButton(onClick = { accion = null }) { Text("Cancelar") } },
        )
        is Accion.Baja -> AlertDialog(
            onDismissRequest = { accion = null },
            confirmButton = {
                TextButton(
                    onClick = { confirmarBaja(modelo, a) { accion = it } },
                    colors = ButtonDefaults.textButtonColors(contentColor = localColoresEstado.current.peligro),
                ) { Text("Dar de baja") }
            },
            dismissButton = { TextButton(onClick = { accion = null }) { Text("Cancelar") } },
            title = { Text("¿Dar de baja a ${a.e.nombre}?") },
            text = { Text("Se conservan sus registros y sus horas, pero deja de estar activo.") },
        )
        // No dialog is shown while `accion` is null.
        null -> Unit
    }
}
