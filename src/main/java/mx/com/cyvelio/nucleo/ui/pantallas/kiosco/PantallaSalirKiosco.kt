/*
 * Draws the two-step exit from kiosk mode from the state held by ModeloSalirKiosco and sends every
 * user action back to it as a method call. The collected state picks the view: a loading indicator
 * while leaving, otherwise the account step or the pending-records step. The screen never decides
 * the outcome itself; it reacts to cerrada by calling the caller's alCerrar and calls cancelar on
 * the model when it leaves composition. Every touch on the screen is also reported to the model as
 * activity. A separate loading-only screen is provided for showing the same exit progress on its
 * own.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.Cargando
import mx.com.cyvelio.nucleo.ui.componentes.CampoPassword
import mx.com.cyvelio.nucleo.ui.componentes.CampoTexto
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.EstadoSalirKiosco
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloSalirKiosco
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.PasoSalir
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/**
 * Salida del modo kiosco a pantalla completa. Dos pasos: (1) se confirma con la cuenta del dueño o de
 * un supervisor; (2) si hay checadas sin enviar, se muestran y se avisa que se borrarán. Las decisiones
 * las toma [ModeloSalirKiosco]; esta pantalla solo pinta el estado y reenvía eventos.
 */
@Composable
fun PantallaSalirKiosco(
    modelo: ModeloSalirKiosco,
    kiosco: EstadoKiosco.Activo,
    zona: TimeZone,
    formato24h: Boolean,
    alCerrar: () -> Unit,
) {
    // Each new value emitted by the model's state flow recomposes the screen, so every branch
    // below always reflects the latest model state.
    val estado by modelo.estado.collectAsState()

    // Cuando la salida quedó cerrada, se avisa al llamador.
    LaunchedEffect(estado.cerrada) { if (estado.cerrada) alCerrar() }

    // Al quitar esta pantalla se cancela la salida en el modelo.
    DisposableEffect(Unit) { onDispose { modelo.cancelar() } }

    // Cada evento de puntero cuenta como actividad para el modelo.
    Box(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .pointerInput(Unit) { awaitPointerEventScope { while (true) { awaitPointerEvent(); modelo.actividad() } } },
        contentAlignment = Alignment.TopCenter,
    ) {
        // While saliendo is true, the whole form is replaced by the loading indicator, so no field
        // or button can be used until the model changes that flag.
        if (estado.saliendo) {
            Cargando("Saliendo del modo kiosco…")
        } else {
            Column(
                Modifier
                    .anchoLegible()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Both PasoSalir values are handled, so the when needs no else; adding a new step
                // to the enum will require a branch here.
                when (estado.paso) {
                    PasoSalir.CUENTA -> Cuenta(estado, modelo, kiosco)
                    PasoSalir.PENDIENTES -> Pendientes(estado, modelo, zona, formato24h)
                }
            }
        }
    }
}

/** Primer paso: el correo y la contraseña de una cuenta autorizada de la sucursal del kiosco. */
@Composable
private fun ColumnScope.Cuenta(estado: EstadoSalirKiosco, modelo: ModeloSalirKiosco, kiosco: EstadoKiosco.Activo) {
    TituloPantalla("Salir del modo kiosco")
    Text(
        "Esta tablet dejará de ser el kiosco de ${kiosco.sucursal.nombre} (${kiosco.empresa.nombre}): se desactiva también en el panel, se borran de ella su configuración, lo que guardaba para reconocer caras y su llave, y vuelve a la pantalla de inicio de la app.",
        style = MaterialTheme.typography.bodyLarge,
    )
    Aviso(
        texto = "Entra con el correo y la contraseña del dueño o de un supervisor de esta sucursal. Tu sesión no se queda en la tablet: se cierra al terminar. Se necesita internet para verificar la cuenta.",
        tipo = TipoAviso.INFO, titulo = "Con la cuenta de Checadora",
    )

    // The email field is disabled while a check is in progress. Its error is looked up in the
    // errores map under the key "correo", so the model must use that exact key.
    CampoTexto(
        valor = estado.correo, alCambiar = modelo::cambiarCorreo, etiqueta = "Correo",
        error = estado.errores["correo"], teclado = KeyboardType.Email,
        accion = ImeAction.Next, habilitado = !estado.enviando,
    )
    // Pressing the keyboard's confirm action calls the same entrar method as the main button. The
    // password error is read from errores under the key "password".
    CampoPassword(
        valor = estado.password, alCambiar = modelo::cambiarPassword, etiqueta = "Contraseña",
        visible = estado.verPassword, alAlternar = modelo::alternarVerPassword,
        error = estado.errores["password"], alEnviar = modelo::entrar,
    )

    // The error notice appears only when the model sets a non-null error. It is also shown in the
    // second step, so the same state field serves both steps.
    estado.error?.let { Aviso(it, TipoAviso.ERROR, anunciar = true) }

    // The button stays in place while checking and changes only its label and enabled state. This
    // stops a second entrar call while one is still running.
    BotonGrande(
        texto = if (estado.enviando) "Verificando…" else "Salir del modo kiosco",
        alPulsar = modelo::entrar,
        habilitado = !estado.enviando,
    )
    // Cancel uses the same cancelar call that runs when the screen is disposed.
    BotonTexto("Cancelar", modelo::cancelar, modifier = Modifier.align(Alignment.CenterHorizontally))
}

/** Segundo paso: las checadas sin enviar que se borrarán si se sale, y la confirmación. */
@Composable
private fun ColumnScope.Pendientes(
    estado: EstadoSalirKiosco,
    modelo: ModeloSalirKiosco,
    zona: TimeZone,
    formato24h: Boolean,
) {
    // n is the number of pending records the model currently holds. It drives the title, the
    // singular or plural wording and the count shown on the confirm button.
    val n = estado.pendientes.size
    val peligro = LocalColoresEstado.current.peligro
    // The singular and plural phrases are passed together with n, so the wording can agree with
    // the count.
    TituloPantalla(TextosSemana.cantidad(n, "checada sin enviar se borrará", "checadas sin enviar se borrarán"))
    Text(
        "${if (n == 1) "Esta checada se hizo" else "Estas checadas se hicieron"} en esta tablet y no se ${if (n == 1) "pudo" else "pudieron"} enviar (intentamos hace un momento). Si sales, se borrarán y el dueño tendrá que registrarlas a mano con un ajuste en el panel. Anótalas antes de continuar:",
        style = MaterialTheme.typography.bodyLarge,
    )

    // One line is drawn for each pending record, in the order the model lists them.
    for (pendiente in estado.pendientes) {
        // listOfNotNull drops a missing type or device time, so a line can have one to three
        // parts. The name always falls back to a placeholder text. Example: a record with a name,
        // no type and a time renders as "name · formatted date".
        Text(
            text = listOfNotNull(
                pendiente.nombreCorto ?: "Checada que por ahora no se pudo leer",
                pendiente.tipo?.texto,
                pendiente.horaDispositivo?.let { Formatos.fechaYHoraIso(it, zona, formato24h) },
            ).joinToString(" · "),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    // If confirming the deletion fails, the model can report the error here, and the records stay
    // listed.
    estado.error?.let { Aviso(it, TipoAviso.ERROR, anunciar = true) }

    // Botón en color de peligro: borra las checadas pendientes y sale.
    Button(
        onClick = modelo::confirmarBorrado,
        modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
        enabled = !estado.enviando,
        shape = MaterialTheme.shapes.large,
        colors = ButtonDefaults.buttonColors(containerColor = peligro),
    ) {
        // The label embeds the count. For example, with three pending records it reads "Borrar 3 y
        // salir", and it switches to "Saliendo…" while enviando is true.
        Text(
            if (estado.enviando) "Saliendo…" else "Borrar $n y salir",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
    }
    // "No salir" goes through cancelar, the same path as the account step's Cancel button.
    BotonTexto("No salir", modelo::cancelar, modifier = Modifier.align(Alignment.CenterHorizontally))
}

/** Indicador de carga a pantalla completa mientras se sale del modo kiosco. */
@Composable
fun PantallaSaliendoKiosco() {
    // Same message as the in-screen saliendo state but aligned to the top start, for use where
    // only the progress should be shown.
    Box(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Cargando("Saliendo del modo kiosco…")
    }
}
