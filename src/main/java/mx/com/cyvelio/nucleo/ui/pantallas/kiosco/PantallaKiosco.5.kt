/*
 * Renders the screen shown once the kiosco is deactivated, and every text, warning and dialog is
 * driven by the estado flow of ModeloKiosco. The main column picks one of two explanations, warns
 * about checadas still waiting to be sent, and offers a single exit button. That button only opens
 * a local confirmation dialog, and confirming it calls modelo.salir(alSalir). Whenever
 * estado.confirmarBorrado is non-null, a second dialog lists those checadas and hands the choice
 * back to the model through confirmarBorrado(alSalir) or cancelarBorrado. This screen never calls
 * alSalir itself; it only passes it on to the model.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloKiosco
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

// Pantalla que se muestra cuando el kiosco fue desactivado: avisos, botón de salida
// y los diálogos de confirmación.
@Composable
fun PantallaKioscoRevocado(
    modelo: ModeloKiosco,
    formato24h: Boolean,
    alSalir: () -> Unit,
) {
    // collectAsState recomposes the screen on every new estado, so the texts, the button label and
    // both dialogs follow the model without any manual refresh.
    val estado by modelo.estado.collectAsState()
    // The first confirmation dialog is UI-only state held with remember, not in the model, so the
    // model never knows it is open.
    var mostrarConfirmacion by remember { mutableStateOf(false) }
    // The safe cast yields null when kiosco holds any other state, so the screen still renders and
    // simply falls back to the generic text with no branch context.
    val revocado = estado.kiosco as? EstadoKiosco.Revocado
    // For example, a sucursal named "Norte" in an empresa named "Tienda" gives " (Norte, Tienda)";
    // when revocado is null, orEmpty makes contexto empty so the sentences read without the
    // parenthesis.
    val contexto = revocado?.let { " (${it.sucursal.nombre}, ${it.empresa.nombre})" }.orEmpty()
    Box(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The column scrolls so that long texts plus warnings stay reachable on small screens;
        // padding comes after verticalScroll, so it applies to the scrolled content.
        Column(
            modifier =
                Modifier
                    .anchoLegible()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // sesionTerminada separates a session the server no longer recognizes from an explicit
            // deactivation; a null revocado also lands in the else branch.
            if (revocado != null && revocado.sesionTerminada) {
                // Caso "sesión terminada".
                TituloPantalla("La sesión de esta tablet terminó")
                Text(
                    "El servidor ya no reconoce la sesión de este kiosco$contexto. Puede ser " +
                        "porque el dueño lo desactivó desde el panel o porque la sesión se perdió. " +
                        "Ya no muestra los botones ni registra checadas.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                TituloPantalla("Este kiosco se desactivó")
                Text(
                    "El dueño desactivó esta tablet desde el panel$contexto. Ya no muestra los " +
                        "botones ni registra checadas.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Avisa de las checadas que quedaron en la tablet sin enviar.
            if (estado.porEnviar > 0) {
                // The count picks the singular or plural phrase given to TextosSemana.cantidad and
                // the matching pronoun: porEnviar = 1 gives "quedó … la", while 3 gives "quedaron
                // … las".
                Aviso(
                    "${TextosSemana.cantidad(estado.porEnviar, "checada quedó", "checadas quedaron")} " +
                        "en la tablet sin enviar y esta tablet ya no ${
                            if (estado.porEnviar == 1) "la" else "las"
                        } " +
                        "puede enviar. Avísale al dueño antes de salir: se las mostraremos para que las anote.",
                    tipo = TipoAviso.ADVERTENCIA,
                )
            }
            Text(
                "Para volver a usarla como kiosco, sal de este modo y configúrala otra vez con " +
                    "el correo y la contraseña del dueño o de un supervisor de la sucursal.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The error notice appears only while estado.mensaje is non-null and sits just above
            // the exit button.
            estado.mensaje?.let { Aviso(it, tipo = TipoAviso.ERROR) }
            // While estado.saliendo is true, the button is disabled and relabeled, so a second
            // confirmation cannot be opened during an exit already in progress.
            BotonGrande(
                texto = if (estado.saliendo) "Saliendo…" else "Salir del modo kiosco",
                onClick = { mostrarConfirmacion = true },
                modifier = Modifier.heightIn(min = 72.dp),
                habilitado = !estado.saliendo,
            )
        }
    }

    // The flag is cleared before modelo.salir is called, so the dialog disappears immediately
    // instead of staying up while the model works.
    if (mostrarConfirmacion) {
        // Dismissing with back or an outside tap only hides the dialog; nothing reaches the model,
        // unlike the deletion dialog, whose dismissal calls cancelarBorrado.
        AlertDialog(
            onDismissRequest = { mostrarConfirmacion = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        mostrarConfirmacion = false
                        modelo.salir(alSalir)
                    },
                ) { Text("Salir") }
            },
            dismissButton = {
                TextButton(onClick = { mostrarConfirmacion = false }) { Text("Cancelar") }
            },
            title = { Text("¿Salir del modo kiosco?") },
            text = {
                Text(
                    "Las checadas sin enviar se conservan en la tablet; puedes seguir " +
                        "enviándolas desde el flujo normal de la app con tu cuenta.",
                )
            },
        )
    }

    // Confirmación antes de borrar las checadas sin enviar.
    estado.confirmarBorrado?.let { pendientes ->
        AlertDialog(
            onDismissRequest = { modelo.cancelarBorrado() },
            confirmButton = {
                TextButton(
                    onClick = { modelo.confirmarBorrado(alSalir) },
                ) { Text("Borrar ${pendientes.size} y salir", color = LocalColoresEstado.current.peligro) }
            },
            dismissButton = {
                TextButton(onClick = modelo::cancelarBorrado) { Text("Volver a mirarlas") }
            },
            title = {
                Text(TextosSemana.cantidad(pendientes.size, "checada sin enviar se borrará", "checadas sin enviar se borrarán"))
            },
            text = { ContenidoBorradoKiosco(pendientes, formato24h) },
        )
    }
}
