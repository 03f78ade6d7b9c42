/*
 * Provides the fixed icons and labels for a request-approval screen as top-level composable
 * lambdas. Each one is created once, so every caller passes the same instance. Plain lambdas fit
 * slots with no receiver, RowScope ones fit a button's content, and the LazyItemScope one fits a
 * lazy list item.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.SaldoVacaciones
import mx.com.cyvelio.nucleo.ui.componentes.AvanceNiveles
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.Cargando
import mx.com.cyvelio.nucleo.ui.componentes.DatosDeSolicitud
import mx.com.cyvelio.nucleo.ui.componentes.EtiquetaAusencia
import mx.com.cyvelio.nucleo.ui.componentes.FilaDato
import mx.com.cyvelio.nucleo.ui.componentes.Subtitulo
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.patron.DecisionEnCurso
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloBandeja
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloDetalleAprobacion
import mx.com.cyvelio.nucleo.ui.plataforma.DialogoSobreTeclado
import mx.com.cyvelio.nucleo.ui.plataforma.decodificarImagen
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/**
 * The contentDescription is the text screen readers announce for this icon.
 */
private val refreshIcon = @Composable {
  Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Actualizar")
}

private val tocanText = @Composable {
  Text(text = "Me tocan")
}

private val todasText = @Composable {
  Text(text = "Todas")
}

private val entendidoButtonText: @Composable RowScope.() -> Unit = {
  Text(text = "Entendido")
}

private val reintentarButtonText: @Composable RowScope.() -> Unit = {
  Text(text = "Reintentar")
}

/**
 * Typography and colour come from the MaterialTheme in effect where the item is composed, so the
 * hint follows theme changes.
 */
private val descripcionItem: @Composable LazyItemScope.() -> Unit = {
  Text(
    text = "Ves las solicitudes de las personas de tu rama del organigrama que te toca autorizar.",
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

private val reintentarButtonText2: @Composable RowScope.() -> Unit = {
  Text(text = "Reintentar")
}

private val refreshIcon2 = @Composable {
  Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Actualizar")
}

private val entendidoButtonText2: @Composable RowScope.() -> Unit = {
  Text(text = "Entendido")
}

private val reintentarButtonText3: @Composable RowScope.() -> Unit = {
  Text(text = "Reintentar")
}

private val cancelarButtonText: @Composable RowScope.() -> Unit = {
  Text(text = "Cancelar")
}

/**
 * The Close icon carries its own accessibility label.
 */
private val closeIcon = @Composable {
  Icon(imageVector = Icons.Filled.Close, contentDescription = "Cerrar")
}

/*
 * Compose screens for reviewing absence requests: an inbox that lists them and a detail screen
 * where one is approved or rejected. Each screen collects its model's state flow and redraws on
 * every emission. User actions never change that state locally; they go back to the model as calls
 * such as recargar, verTodas, preparar, enviarDecision or verDocumento. The detail screen shows
 * its confirmation dialog only while the state holds a decision in progress, and the full-screen
 * photo viewer only while it holds document bytes.
 */
/**
 * Inbox of requests awaiting a decision. The chosen request leaves through alAbrir with its id,
 * and the caller decides where to navigate. The calendar and org chart buttons only forward to
 * their callbacks.
 */
@Composable
fun PantallaAprobaciones(
    modelo: ModeloBandeja,
    /** Si quien ve la bandeja es el dueño: puede alternar entre sus solicitudes
     *  por decidir y todas las del negocio. */
    esDueno: Boolean,
    zona: TimeZone,
    formato24h: Boolean,
    alAbrir: (String) -> Unit,
    alVerCalendario: () -> Unit,
    alVerOrganigrama: () -> Unit
) {
    // Because of the by delegate, every read of e gets the latest emitted state, so a new emission
    // recomposes the whole list.
    val e by modelo.estado.collectAsState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Fixed header items come first, then the banners, then one card per request. All of them
        // are recomputed from e on each state change.
        LazyColumn(
            Modifier.anchoLegible().fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TituloPantalla("Ausencias", Modifier.weight(1f))
                    IconButton(onClick = { modelo.actualizar() }) {
                        Icon(Icons.Filled.Refresh, "Actualizar la lista")
                    }
                }
            }
            // Accesos a las vistas del equipo.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    BotonSecundario("Calendario del equipo", alVerCalendario, icono = Icons.Filled.DateRange)
                    BotonSecundario("Organigrama", alVerOrganigrama,
                        icono = Icons.AutoMirrored.Filled.List)
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // takeIf drops zero or negative counts and orEmpty turns the resulting null
                    // into "". So porDecidir = 3 gives "Por autorizar (3)", while 0 or null gives
                    // just "Por autorizar".
                    Subtitulo("Por autorizar" + e.porDecidir?.takeIf { it > 0 }?.let { " ($it)" }.orEmpty())
                    // Only the owner gets the toggle. Both chips read the single verTodas flag, so
                    // exactly one is selected at a time.
                    if (esDueno) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top) {
                            // The minimum height of 48 dp keeps each chip a comfortable touch
                            // target even when its label is short.
                            FilterChip(
                                selected = !e.verTodas,
                                onClick = { modelo.verTodas(false) },
                                label = { Text("Por decidir") },
                                modifier = Modifier.heightIn(min = 48.dp)
                            )
                            FilterChip(
                                selected = e.verTodas,
                                onClick = { modelo.verTodas(true) },
                                label = { Text("Todas las del negocio") },
                                modifier = Modifier.heightIn(min = 48.dp)
                            )
                        }
                    }
                    // The progress bar sits inside the header instead of replacing the list, so
                    // rows already loaded stay visible during a reload.
                    if (e.cargando) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            // The item exists only while the model holds a notice. "Entendido" asks the model to
            // clear it, which removes the item on the next emission.
            e.aviso?.let { msg ->
                item {
                    Aviso(msg, TipoAviso.INFO, anunciar = true) {
                        TextButton(onClick = { modelo.cerrarAviso() }) { Text("Entendido") }
                    }
                }
            }
            // Reintentar calls the same actualizar as the refresh icon in the title row.
            e.error?.let { msg ->
                item {
                    Aviso(msg, TipoAviso.ADVERTENCIA, anunciar = true) {
                        TextButton(onClick = { modelo.actualizar() }) { Text("Reintentar") }
                    }
                }
            }
            // The empty message needs all three conditions. This way it never appears during
            // loading or beside an error banner, where an empty list says nothing about the real
            // inbox.
            if (!e.cargando && e.error == null && e.solicitudes.isEmpty()) {
                item {
                    Text(
                        if (e.verTodas) "No hay solicitudes por autorizar en el negocio."
                        else "No tienes solicitudes por autorizar.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            // Keying by id keeps each card's identity stable when a reload reorders the list.
            // LazyColumn throws if two requests share an id.
            items(e.solicitudes, key = { it.id }) { s ->
                Card(
                    onClick = { alAbrir(s.id) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                ) {
                    Column(
                        Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(s.empleado.nombre,
                            style = MaterialTheme.typography.titleMedium)
                        Text(TextosAusencias.clase(s.tipo),
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // The day count row is omitted when the request carries no dias value.
                        s.datos.dias?.let {
                            Text(TextosSemana.cantidad(it, "día", "días"),
                                style = MaterialTheme.typography.bodySmall)
                        }
                        EtiquetaAusencia(s.estado)
                    }
                }
            }
            // The guide card is appended after the requests only for non-owners.
            if (!esDueno) item(content = descripcionItem)
        }
    }
}

/**
 * Detalle de una solicitud de ausencia para decidir: quién la pide, qué pide,
 * el avance por niveles y los botones para aprobar o rechazar.
 */
@Composable
fun PantallaDetalleAprobacion(
    modelo: ModeloDetalleAprobacion,
    zona: TimeZone,
    formato24h: Boolean
) {
    // A null solicitud means the request has not loaded yet, or its load failed.
    val e by modelo.estado.collectAsState()
    val s = e.solicitud
    // La foto del documento, si se abrió.
    e.fotoDocumento?.let { jpeg ->
        VisorDocumento(jpeg) { modelo.cerrarDocumento() }
    }
    // Inside the let, Box returns Unit, which is non-null, so Cargando runs only when there is no
    // error. The early return then skips everything below, including the decision dialog. The
    // photo viewer above still shows because it is composed before this check.
    if (s == null) {
        e.error?.let { msg ->
            Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.TopCenter) {
                Aviso(msg, TipoAviso.ADVERTENCIA, Modifier.anchoLegible()) {
                    TextButton(onClick = { modelo.recargar() }) { Text("Reintentar") }
                }
            }
        } ?: Cargando("Cargando la solicitud…")
        return
    }
    // The state of the loaded ausencia takes precedence over the request's own estado, so the
    // badge follows the newer record whenever one is present.
    val estadoVigente = e.ausencia?.estado ?: s.estado
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.anchoLegible()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    TituloPantalla(s.empleado.nombre)
                    Text(TextosAusencias.clase(s.tipo) +
                            s.empleado.numero?.let { " · núm. $it" }.orEmpty(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge)
                }
                EtiquetaAusencia(estadoVigente)
                IconButton(onClick = { modelo.recargar() }) {
                    Icon(Icons.Filled.Refresh, "Actualizar")
                }
            }
            // Like the list, the detail keeps its content on screen while a reload is in flight
            // and only adds the progress bar.
            if (e.cargando) LinearProgressIndicator(Modifier.fillMaxWidth())
            e.aviso?.let { msg ->
                Aviso(msg, TipoAviso.INFO, anunciar = true) {
                    TextButton(onClick = { modelo.cerrarAviso() }) { Text("Entendido") }
                }
            }
            e.error?.let { msg ->
                Aviso(msg, TipoAviso.ADVERTENCIA) {
                    TextButton(onClick = { modelo.recargar() }) { Text("Reintentar") }
                }
            }

            // The request is always passed, but ausencia may still be null here. DatosDeSolicitud
            // receives both so it can show whichever data exists.
            DatosDeSolicitud(s, e.ausencia, zona, formato24h)

            // Vacaciones: el saldo del empleado.
            if (s.tipo == "vacaciones") {
                // The balance appears only for vacation requests whose balance has arrived. The
                // day count prefers the ausencia's value and falls back to the request's
                // datos.dias.
                e.saldo?.let { saldo ->
                    SaldoDelEmpleado(saldo, e.ausencia?.dias ?: s.datos.dias, s.pendiente)
                }
            }

            // Foto del documento adjunto a la ausencia.
            if (e.ausencia?.documento != null) {
                // The button exists only when the ausencia has a document. While the photo is
                // being fetched, it is relabelled and disabled so repeated taps cannot start more
                // fetches.
                BotonSecundario(
                    if (e.cargandoDocumento) "Abriendo la foto…" else "Ver foto del documento",
                    { modelo.verDocumento() },
                    habilitado = !e.cargandoDocumento
                )
            }

            AvanceNiveles(e.pasos, zona, formato24h)

            e.sinPermiso?.let { msg -> Aviso(msg, TipoAviso.INFO) }

            // preparar records which action was chosen ("aprobar" or "rechazar"). This fills
            // e.decision, and that opens the dialog rendered at the end of this function.
            if (e.puedeDecidir) {
                if (e.decideComoDueno) {
                    // When the model reports no current decider, the text falls back to "otro
                    // nivel".
                    Aviso(
                        "Le toca a ${e.quienDecide ?: "otro nivel"}. Como dueño " +
                                "puedes decidir ahora: si la apruebas, queda aprobada sin " +
                                "pasar por los demás niveles.",
                        TipoAviso.INFO
                    )
                }
                Text("Tu decisión queda registrada en el expediente del empleado con " +
                        "tu nombre, la hora y el nivel, y no se puede cambiar. El " +
                        "empleado recibe un aviso.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
                BotonGrande("Aprobar", { modelo.preparar("aprobar") },
                    icono = Icons.Filled.Check)
                BotonSecundario("Rechazar", { modelo.preparar("rechazar") },
                    icono = Icons.Filled.Close)
            }
        }
    }
    // The dialog is composed outside the scrolling Box so it overlays the whole screen. It lives
    // exactly as long as e.decision is non-null, so cancelling or a finished send closes it
    // through the model.
    e.decision?.let { d ->
        DialogoDecision(d, s.empleado.nombre,
            onCambiar = { modelo.cambiarComentario(it) },
            onConfirmar = { modelo.enviarDecision() },
            onCerrar = { modelo.cancelarDecision() })
    }
}

/**
 * Saldo de vacaciones del empleado; si la solicitud sigue pendiente, aclara que
 * sus días ya están descontados.
 */
@Composable
private fun SaldoDelEmpleado(
    saldo: SaldoVacaciones,
    dias: Int?,
    pendiente: Boolean
) {
    // The sentence is built piece by piece. With disponibles 5, a pending request of 3 days and
    // anticipoDisponible 2, it reads "Tiene" + cantidad(5, …) + " (ya descontados los 3 de esta
    // solicitud mientras se decide)." + " Puede adelantar hasta " + cantidad(2, …) + ".".
    FilaDato(
        "Saldo de vacaciones",
        buildString {
            append("Tiene ").append(TextosSemana.cantidad(saldo.totales.disponibles,
                "día disponible", "días disponibles"))
            // The note appears only while the request is pending and its day count is known. A
            // decided request, or one without dias, gets no parenthetical.
            if (pendiente && dias != null) {
                append(" (ya descontados los $dias de esta solicitud mientras se decide)")
            }
            append(".")
            // The advance sentence is omitted when anticipoDisponible is zero or negative.
            if (saldo.totales.anticipoDisponible > 0) {
                append(" Puede adelantar hasta ")
                    .append(TextosSemana.cantidad(saldo.totales.anticipoDisponible, "día", "días"))
                    .append(".")
            }
            // The estimate warning is appended last, after the closing period of the balance
            // sentences.
            if (saldo.antiguedadEstimada) {
                append(" Su fecha de alta no está registrada: el saldo es estimado.")
            }
        }
    )
}

/**
 * Confirmation dialog driven entirely by DecisionEnCurso. rechazar picks the wording, comentario
 * fills the field, enviando locks the controls and error shows inline. Every change and button
 * goes back out through the three callbacks.
 */
@Composable
private fun DialogoDecision(
    d: DecisionEnCurso,
    empleado: String,
    onCambiar: (String) -> Unit,
    onConfirmar: () -> Unit,
    onCerrar: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onCerrar,
        title = {
            Text(if (d.rechazar) "¿Rechazar la solicitud de $empleado?"
                else "¿Aprobar la solicitud de $empleado?")
        },
        text = {
            DialogoSobreTeclado()
            Column(Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The field is disabled while sending so the comment cannot change after it has
                // been submitted. The label switches to call the reason mandatory when rejecting.
                OutlinedTextField(
                    value = d.comentario,
                    onValueChange = onCambiar,
                    label = {
                        Text(if (d.rechazar) "Motivo del rechazo (obligatorio)"
                            else "Comentario (opcional)")
                    },
                    supportingText = { Text("${d.comentario.length} de 500. El empleado lo verá.") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !d.enviando,
                    maxLines = 5,
                    minLines = 2
                )
                // A failed send shows its error inside the dialog, so the typed comment stays in
                // place for another attempt.
                d.error?.let { Aviso(it, TipoAviso.ERROR, anunciar = true) }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirmar, enabled = !d.enviando) {
                // While sending, the confirm label becomes "Enviando…" and the button is disabled.
                // Otherwise it names the chosen action.
                Text(if (d.enviando) "Enviando…"
                    else if (d.rechazar) "Rechazar" else "Aprobar")
            }
        },
        dismissButton = {
            TextButton(onClick = onCerrar, enabled = !d.enviando) { Text("Cancelar") }
        }
    )
}

/**
 * Visor de la foto del documento a pantalla completa, con la nota de privacidad
 * al pie; se cierra con la X.
 */
@Composable
private fun VisorDocumento(jpeg: ByteArray, alCerrar: () -> Unit) {
    // The key compares arrays by reference, so decoding runs once per byte array and again only
    // when the model supplies a new one. A null result from decodificarImagen switches to the
    // fallback text below.
    val imagen = remember(jpeg) { decodificarImagen(jpeg) }
    // Turning off the platform default width lets the Surface fill the whole screen instead of a
    // narrow dialog.
    Dialog(
        onDismissRequest = alCerrar,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(
                Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Subtitulo("Foto del documento", Modifier.weight(1f))
                    IconButton(onClick = alCerrar) {
                        Icon(Icons.Filled.Close, contentDescription = "Cerrar")
                    }
                }
                // weight(1f) gives the photo all the height left between the header row and the
                // privacy note. ContentScale.Fit shows the whole image without cropping.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    if (imagen != null) {
                        Image(
                            bitmap = imagen,
                            contentDescription = "Foto del documento",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        Text("No se pudo mostrar la foto.",
                            style = MaterialTheme.typography.bodyLarge)
                    }
                }
                Text(
                    "Es información personal del empleado: no la compartas. " +
                            "La consulta quedó en la bitácora del negocio.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
