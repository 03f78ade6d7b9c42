/*
 * Shows the add-employee form, driven by the state flow of ModeloAltaEmpleado: each field and the
 * save button call the model's methods, and the screen redraws from the state they produce. Branch
 * and schedule choices come from EstadoNegocio. Once the state holds a created employee, a
 * kiosk-only one replaces the form with a confirmation that ends through alListo, and any other
 * one is passed once to alCreado.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.patron.Empleado
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.CampoTexto
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoNegocio
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloAltaEmpleado

@Composable
fun PantallaAltaEmpleado(
    modelo: ModeloAltaEmpleado,
    negocio: EstadoNegocio,
    alListo: () -> Unit,
    alCreado: (Empleado) -> Unit,
) {
    // Each new state emitted by the model recomposes the screen, so every field, error and label
    // below follows the model and never a local copy.
    val e by modelo.estado.collectAsState()
    val creado = e.creado

    // Employees with a phone go on to the QR screen; kiosk-only ones stay here.
    LaunchedEffect(creado) { e.creado?.takeIf { !it.soloKiosco }?.let(alCreado) }
    // This is non-null only for a kiosk-only employee, so a created employee who isn't kiosk-only
    // keeps the form on screen while the effect above calls alCreado.
    val recienCreado = creado?.takeIf { it.soloKiosco }
    if (recienCreado != null) {
        AltaSoloKiosco(recienCreado, alListo)
        // Returning early keeps the form from being drawn next to the kiosk-only confirmation.
        return
    }

    val s = e
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            anchoLegible(Modifier).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TituloPantalla("Agregar empleado")
            Text(
                "Al guardar verás un código QR. Tu empleado lo escanea con la app para activar su teléfono.",
                style = MaterialTheme.typography.bodyLarge,
            )
            // Errors are looked up in the map by the keys "nombre" and "telefono", and a missing
            // key shows the field with no error.
            CampoTexto(
                s.nombre, modelo::cambiarNombre, "Nombre completo",
                error = s.errores["nombre"], capitalizacion = KeyboardCapitalization.Words,
            )
            CampoTexto(
                s.telefono, modelo::cambiarTelefono, "Celular (opcional)",
                error = s.errores["telefono"],
                ayuda = "Para mandarle la invitación por WhatsApp",
                teclado = KeyboardType.Phone, placeholder = "55 1234 5678",
            )
            CamposAsignacion(
                negocio = negocio,
                sucursalId = s.sucursalId,
                horarioId = s.horarioId,
                elegirSucursal = modelo::elegirSucursal,
                elegirHorario = modelo::elegirHorario,
            )
            // The box is locked while saving, so the choice can't change during a save.
            CasillaSoloKiosco(
                soloKiosco = s.soloKiosco,
                alCambiar = modelo::cambiarSoloKiosco,
                habilitada = !s.guardando,
            )
            s.error?.let { Aviso(it, TipoAviso.ERROR, compacto = true) }
            // Saving takes priority for the label: guardando=true shows "Guardando…" whatever
            // soloKiosco is, and the button is disabled so guardar can't run twice.
            BotonGrande(
                if (s.guardando) "Guardando…"
                else if (s.soloKiosco) "Agregar empleado"
                else "Agregar y mostrar su QR",
                modelo::guardar,
                habilitado = !s.guardando,
            )
        }
    }
}
