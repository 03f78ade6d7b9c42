/*
 * Shows the confirmation after registering an employee who clocks in only at a branch kiosk, plus
 * small helpers that read or overwrite Compose state holders. The screen places a title, an
 * explanation, any warnings and a large "Listo" button in one scrollable column, and hands control
 * back to the caller through onListo. The helpers only get or set `value`, so callers read and
 * write each screen state the same way.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.patron.Empleado
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoAltaEmpleado
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoEmpleados
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoInvitacion
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

/**
 * Confirma el alta de un empleado que solo checa en el kiosco de su sucursal (reconocimiento
 * facial), por lo que no necesita la app ni una invitación.
 *
 * @param onListo Se invoca al pulsar «Listo».
 */
@Composable
private fun AltaSoloKiosco(empleado: Empleado, onListo: () -> Unit) {
    // The full-size box pins the width-limited column to the top center, so on wide screens the
    // content stays centered instead of stretching.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Modifier order matters: the width limit applies first, and the padding comes after
        // verticalScroll, so it sits inside the scrolled content and scrolls with it.
        Column(
            modifier = Modifier
                .anchoLegible()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TituloPantalla("${empleado.nombre} quedó registrado")
            Text(
                text = "Checa solo en el kiosco de su sucursal: la tableta reconoce su cara, así que no necesita la app ni una invitación.",
                style = MaterialTheme.typography.bodyLarge,
            )
            // The second argument is always null here; each returned string becomes one compact
            // warning, and an empty list shows none.
            for (aviso in TextosPatron.avisosSoloKiosco(empleado, null)) {
                Aviso(mensaje = aviso, tipo = TipoAviso.ADVERTENCIA, compacto = true)
            }
            BotonGrande(
                etiqueta = "Listo",
                onClick = onListo,
            )
        }
    }
}

/**
 * Lectores y escritores de los estados que usan las pantallas de empleados.
 */
private fun leerEstadoEmpleados(state: State<EstadoEmpleados>): EstadoEmpleados = state.value

/**
 * Assigning `value` replaces the previous action outright; Compose then recomposes whatever reads
 * this state.
 */
private fun fijarAccion(state: MutableState<Accion>, accion: Accion) { state.value = accion }

private fun leerEstadoAltaEmpleado(state: State<EstadoAltaEmpleado>): EstadoAltaEmpleado = state.value

private fun leerEstadoInvitacion(state: State<EstadoInvitacion>): EstadoInvitacion = state.value

/**
 * Stores the text exactly as given, with no trimming or validation.
 */
private fun fijarTexto(state: MutableState<String>, texto: String) { state.value = texto }
