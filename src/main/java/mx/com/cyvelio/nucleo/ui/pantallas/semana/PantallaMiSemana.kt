/*
 * Draws the weekly screen from the model's state: it reads the data and zone from the state
 * and passes them to contenidoMiSemana, which fills a scrolling list pinned to the
 * top center. When the state's clarification is open, a dialog appears.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.ChecadaDiaYo
import mx.com.cyvelio.nucleo.api.DiaSemanaYo
import mx.com.cyvelio.nucleo.api.ItemAclaracion
import mx.com.cyvelio.nucleo.api.SemanaYo
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.Cifra
import mx.com.cyvelio.nucleo.ui.componentes.Icono
import mx.com.cyvelio.nucleo.ui.componentes.Iconos
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.semana.EstadoAclaracion
import mx.com.cyvelio.nucleo.ui.modelos.semana.EstadoMiSemana
import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloMiSemana
import mx.com.cyvelio.nucleo.ui.plataforma.DialogoSobreTeclado
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

@Composable
fun PantallaMiSemana(
    modelo: ModeloMiSemana,
    formato24h: Boolean,
    alFirmar: (String) -> Unit,
    alVerAjustes: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes this function on every emission of modelo.estado, so each
    // state.value read below sees the latest value.
    val state = modelo.estado.collectAsState()
    val datos = state.value.datos
    val zona = state.value.zona
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.anchoLegible().fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { contenidoMiSemana(datos, modelo, state, zona, formato24h, alVerAjustes, alFirmar) }
    }

    // The clarification dialog is drawn outside the list container.
    if (state.value.aclaracion.abierta) {
        // The dialog's edits, send and close go back to the model through method references.
        DialogoAclaracion(state.value.aclaracion, modelo::cambiarAclaracion, modelo::enviarAclaracion, modelo::cerrarAclaracion)
    }
}

/*
 * Renders the status label and header of the user's week view. EtiquetaSemana turns a raw status
 * string into a color pair and a text, then hands both to EtiquetaEstado. Encabezado stacks that
 * label with an in-progress note when the week is not finished. Below it comes at most one of
 * three lines: the confirmation with its folio, a notice that the confirmation lapsed, or the
 * signing deadline. A last note depends on the loaded week data rather than on SemanaYo.
 */
/** Etiqueta con el estado de la semana; el color depende del estado. */
@Composable
fun EtiquetaSemana(estado: String) {
    val colores = LocalColoresEstado.current
    // Only "confirmada" uses the primary container colors. "en_aclaracion" and "sin_respuesta"
    // share the warning palette, and any other string, unknown or empty included, falls back to
    // surface variant.
    val (fondo, colorTexto) = when (estado) {
        "confirmada" ->
            MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.onPrimaryContainer
        "en_aclaracion", "sin_respuesta" ->
            colores.avisoFondo to colores.aviso
        else ->
            MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The same raw string picks both the colors and the displayed text.
    EtiquetaEstado(TextosSemana.estado(estado), fondo, colorTexto)
}

/** Encabezado: estado vigente de la SEMANA + folio + caducidad. */
@Composable
private fun Encabezado(
    yo: SemanaYo,
    semana: EstadoMiSemana,
    zone: TimeZone,
    formato24h: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label shows TextosSemana.estadoVisible(yo), not yo.estado directly, so its text can
        // differ from the status the branches below test.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Una semana EN CURSO todavía no se cierra: se le dice junto a la etiqueta.
            EtiquetaSemana(TextosSemana.estadoVisible(yo))
            if (!yo.terminada) {
                Text(
                    text = "En curso",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Confirmada y vigente: muéstrala, con su folio.
        val confirmacion = yo.confirmacion
        // An existing confirmation, current or not, always takes precedence over the deadline. The
        // deadline shows only when there is no confirmation and the week is pending, finished and
        // confirmable, with venceEn set. For example, terminada false hides the deadline even when
        // venceEn exists.
        if (confirmacion != null && confirmacion.vigente) {
            Text(
                text = buildString {
                    append("Confirmaste esta semana el ")
                    // The timestamp is rendered in the given zone, using 12- or 24-hour time
                    // according to formato24h.
                    append(Formatos.fechaYHoraIso(confirmacion.confirmadaEn, zone, formato24h))
                    append(" · folio ").append(confirmacion.seq).append('.')
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        } else if (confirmacion != null) {
            // La confirmación ya no está vigente: la semana cambió después.
            Aviso(
                "Tu semana cambió después de que la confirmaste (por ejemplo, por un ajuste). Revísala y vuelve a firmarla.",
                TipoAviso.INFO,
            )
        } else if (yo.estado == "pendiente" && yo.terminada && yo.puedeConfirmar && yo.venceEn != null) {
            // Caducidad visible.
            Text(
                text = "Tienes hasta el " +
                    "${Formatos.fechaYHoraIso(yo.venceEn, zone, formato24h)} para confirmarla.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Cerró pero sin respuesta: todavía se puede firmar o aclarar.
        val datos = semana.datos
        // This check reads semana.datos, so it can appear together with any branch above. When
        // datos is null, the safe call skips it.
        if (datos?.estado == "sin_respuesta" && yo.puedeConfirmar) {
            Text(
                text = "No la confirmaste a tiempo, pero todavía puedes firmarla o pedir una aclaración.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/*
 * Renders one week's totals from a SemanaYo as a grid of figures followed by optional one-line
 * notes. Values from yo.totales become value, label and color triples, which are split into rows
 * of Cifra cells, two or three per row depending on the effective width. Each note below the grid
 * appears only when its minute count is positive. Warning colors are read from LocalColoresEstado.
 */
// Totales de la semana: tiempo trabajado, extra, días, retardos, faltas,
// salidas faltantes y las notas de comida, máximo legal y extra doble/triple.
@Composable
private fun Totales(
    yo: SemanaYo,
) {
    val t = yo.totales
    val estado = LocalColoresEstado.current

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each triple holds the shown value, its label and the value color. Retardos and
        // sinSalidas use estado.aviso, and faltas uses estado.peligro, only when the count is
        // above zero; otherwise Color.Unspecified is passed. The singular label is used only for
        // exactly 1, so a count of 0 reads as plural.
        val cifras = listOf(
            Triple(TextosPatron.duracion(t.minutosTrabajados), "Trabajadas", Color.Unspecified),
            Triple(TextosPatron.duracion(t.minutosExtra), "Extra", Color.Unspecified),
            Triple("${t.diasTrabajados}", "Días trabajados", Color.Unspecified),
            Triple("${t.retardos}", if (t.retardos == 1) "Retardo" else "Retardos",
                if (t.retardos > 0) estado.aviso else Color.Unspecified),
            Triple("${t.faltas}", if (t.faltas == 1) "Falta" else "Faltas",
                if (t.faltas > 0) estado.peligro else Color.Unspecified),
            Triple("${t.sinSalidas}", "Sin salida",
                if (t.sinSalidas > 0) estado.aviso else Color.Unspecified),
        )

        // `BoxWithConstraints` aporta el ancho disponible para decidir columnas.
        // Se divide entre la escala de fuente del sistema: con texto grande las
        // celdas crecen, así que sólo hay 3 columnas con 300dp efectivos; si no, 2.
        BoxWithConstraints {
            // For example, 360dp at fontScale 1.0 stays 360dp and gives 3 columns, while the same
            // width at fontScale 1.3 is about 277dp and gives 2.
            val anchoEfectivo = maxWidth / LocalDensity.current.fontScale
            val columnas = if (anchoEfectivo >= 300.dp) 3 else 2
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Six figures fill two rows of 3 or three rows of 2.
                cifras.chunked(columnas).forEach { fila ->
                    Row(
                        modifier = Modifier.height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for ((valor, etiqueta, color) in fila) {
                            // The row's IntrinsicSize.Min height, combined with fillMaxHeight,
                            // makes every cell in a row as tall as the tallest one, and weight(1f)
                            // splits the width evenly.
                            Cifra(valor, etiqueta, Modifier.weight(1f).fillMaxHeight(), color = color)
                        }
                    }
                }
            }
        }
        // The meal note is omitted when the count is zero or negative.
        if (t.minutosComida > 0) {
            Text(
                text = "Comida: " + TextosPatron.duracion(t.minutosComida),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (t.minutosSobreMaximo > 0) {
            Text(
                text = "La semana pasó del máximo legal por " +
                    TextosPatron.duracion(t.minutosSobreMaximo) + ".",
                color = estado.aviso,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Both amounts are shown when either is positive, so one of them may read as a zero
        // duration. The pending-limits suffix is added only when reglasPorConfirmar is true.
        if (t.minutosDobles > 0 || t.minutosTriples > 0) {
            Text(
                text = "Extra dobles: " + TextosPatron.duracion(t.minutosDobles) +
                    " · triples: " + TextosPatron.duracion(t.minutosTriples) +
                    if (t.reglasPorConfirmar) " (topes por confirmar)" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/*
 * Two private composables with no state of their own: one picks the week's actions from permission
 * flags, the other shows a clarification and its replies in a bordered card. Whether a button
 * appears depends only on the SemanaYo flags. The text explaining why the week can't be signed
 * comes from EstadoMiSemana, so it appears only when that flag and the message are both set. Both
 * timestamps go through Formatos using the caller's time zone and 24-hour preference. Taps are
 * passed back through the callbacks the caller supplies.
 */
// The week's action buttons (sign the week, or show why it cannot be signed,
// and ask for a clarification) and the card that shows a clarification with its replies.

@Composable
private fun Acciones(
    yo: SemanaYo,
    semana: EstadoMiSemana,
    alFirmar: () -> Unit,
    alAclarar: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // When signing is allowed, the reason text is never shown, even if motivoNoFirmar is set.
        // When signing is not allowed and motivoNoFirmar is null, nothing takes the button's
        // place.
        if (yo.puedeConfirmar) {
            BotonGrande(texto = "Firmar mi semana", alPulsar = alFirmar, icono = Icons.Filled.Create)
        } else {
            semana.motivoNoFirmar?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // This check does not depend on the signing branch, so the sign button and the
        // clarification button can appear together, or neither can.
        if (yo.puedeAclarar) {
            BotonSecundario(texto = "Pedir una aclaración", alPulsar = alAclarar)
        }
    }
}

@Composable
internal fun Aclaracion(aclaracion: ItemAclaracion, zone: TimeZone, formato24h: Boolean) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Tu aclaración · ${Formatos.fechaYHoraIso(aclaracion.creadaEn, zone, formato24h)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(text = aclaracion.texto, style = MaterialTheme.typography.bodyLarge)
            // The waiting note appears only when there are no replies. Otherwise the loop below
            // lists every reply in list order.
            if (aclaracion.respuestas.isEmpty()) {
                Text(
                    text = "Esperando respuesta de tu empleador.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            for (respuesta in aclaracion.respuestas) {
                // Every reply, including the first, starts with a divider, which separates it from
                // the clarification text above.
                HorizontalDivider()
                // Both parts of the header are optional. A named responder adds " de <nombre>",
                // and a reply time adds " · <fecha>". With both null the header is just
                // "Respuesta".
                val quien = respuesta.respondidaPor?.nombre?.let { " de $it" } ?: ""
                val cuando = respuesta.respondidaEn
                    ?.let { " · ${Formatos.fechaYHoraIso(it, zone, formato24h)}" }
                    .orEmpty()
                Text(
                    text = "Respuesta$quien$cuando",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                respuesta.comentario?.let {
                    Text(text = it, style = MaterialTheme.typography.bodyLarge)
                }
                // Only whether an adjustment id is present matters here. The id itself is never
                // shown, and the text sends the user to the Ajustes screen.
                if (respuesta.ajusteId != null) {
                    Text(
                        text = "Te propuso un ajuste: revísalo en Ajustes.",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/*
 * Renders one day of a person's week as an outlined card. The card stacks a title row with the
 * date and worked time, a schedule line, optional status tags, and one row per clock-in. The same
 * zona and formato24h values feed both the schedule line and every clock-in row, so all times on
 * the card are formatted the same way.
 */
// Draws one day of the week as a card: its date, its hours, its status tags and its clock-in rows.
@Composable
internal fun Dia(yo: DiaSemanaYo, zona: TimeZone, formato24h: Boolean) {
    // Supplies the danger and warning colour pairs used by the Falta, Retardo and Sin salida tags.
    val estado = LocalColoresEstado.current

    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // If TextosSemana.fecha returns null for yo.fecha, the raw yo.fecha string is
                // shown unchanged. Otherwise it is shown in the long date format with its first
                // character uppercased.
                Text(
                    text = TextosSemana.fecha(yo.fecha)
                        ?.let { Formatos.fechaLarga(it) }
                        ?.replaceFirstChar { it.uppercase() }
                        ?: yo.fecha,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Worked time is shown only when it is above zero. At zero or below, the weighted
                // title takes the whole row.
                if (yo.minutosTrabajados > 0) {
                    Text(
                        text = TextosPatron.duracion(yo.minutosTrabajados),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }

            // The start and end are formatted separately with the same zona and formato24h. A day
            // that is not programado never reads inicioProgramado or finProgramado.
            val horario = if (yo.programado) {
                "Horario: ${TextosPatron.hora(yo.inicioProgramado, zona, formato24h)} a " +
                    TextosPatron.hora(yo.finProgramado, zona, formato24h)
            } else {
                "Sin horario programado"
            }
            Text(
                text = horario,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Transparent background and unspecified content colour fall back to the theme's variant colours.
            val etiquetas = buildList {
                // Each flag is checked on its own, so a day can carry several tags, always in this
                // order: Falta, Retardo, Sin salida, Jornada abierta, Extra. For example,
                // minutosRetardo 15 and minutosExtra 30 give two tags, Retardo first.
                if (yo.falta) add(Triple("Falta", estado.peligroFondo, estado.peligro))
                if (yo.minutosRetardo > 0) {
                    add(Triple("Retardo ${TextosPatron.duracion(yo.minutosRetardo)}", estado.avisoFondo, estado.aviso))
                }
                if (yo.sinSalida) add(Triple("Sin salida", estado.avisoFondo, estado.aviso))
                if (yo.jornadaAbierta) add(Triple("Jornada abierta", Color.Transparent, Color.Unspecified))
                if (yo.minutosExtra > 0) {
                    add(Triple("Extra ${TextosPatron.duracion(yo.minutosExtra)}", Color.Transparent, Color.Unspecified))
                }
            }
            // When the list is empty the FlowRow is left out entirely. This avoids adding an empty
            // child, and an extra 8dp gap, to the column.
            if (etiquetas.isNotEmpty()) {
                @OptIn(ExperimentalLayoutApi::class)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each Triple is unpacked as text, background and content colour. The two
                    // sentinel colours are swapped for theme colours by equality checks here, when
                    // the tag is drawn.
                    etiquetas.forEach { (texto, fondo, contenido) ->
                        EtiquetaEstado(
                            texto,
                            if (fondo == Color.Transparent) MaterialTheme.colorScheme.surfaceVariant else fondo,
                            if (contenido == Color.Unspecified) MaterialTheme.colorScheme.onSurfaceVariant else contenido,
                        )
                    }
                }
            }

            // The placeholder appears only when there are no clock-ins and the day is not a falta.
            // A falta day already shows its Falta tag instead.
            if (yo.checadas.isEmpty() && !yo.falta) {
                Text(
                    text = "Sin registros",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // An empty list draws nothing here.
            yo.checadas.forEach { FilaChecada(it, zona, formato24h) }
        }
    }
}

/*
 * Renders one attendance entry of the week screen as a row, with the entry type and an optional
 * adjustment note on the left and the formatted time on the right, both struck through when the
 * entry is voided. TextosPatron builds all labels from the given zone and 12/24-hour flag.
 */
// Draws one attendance row for a day: its type, its time, and any note about an adjustment.
@Composable
private fun FilaChecada(
    yo: ChecadaDiaYo,
    zone: TimeZone,
    formato24h: Boolean,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 32.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the column all width the time text leaves, pushing the time to the
        // right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = TextosPatron.tipoChecada(yo.tipo),
                style = MaterialTheme.typography.bodyLarge,
                textDecoration = if (yo.anulada) TextDecoration.LineThrough else null,
            )
            val orig = yo.original
            // Order decides the note: a voided entry shows only the voided text, and original is
            // checked before ajusteId, so an edited entry shows its previous value instead of
            // "added", e.g. "Antes: <type> <time> · ajuste aceptado".
            val detalle = when {
                yo.anulada -> "Anulada por un ajuste"
                orig != null -> {
                    "Antes: ${TextosPatron.tipoChecada(orig.tipo)} " +
                        TextosPatron.hora(orig.hora, zone, formato24h) +
                        if (yo.sinAceptacion) " · aplicado sin tu aceptación" else " · ajuste aceptado"
                }
                yo.ajusteId != null ->
                    if (yo.sinAceptacion) "Agregada sin tu aceptación" else "Agregada por un ajuste"
                else -> null
            }
            // An entry with no voiding, original or ajusteId gets no second line.
            if (detalle != null) {
                Text(
                    text = detalle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The time uses the same strike-through rule as the type, so both parts of a voided entry
        // look cancelled.
        Text(
            text = TextosPatron.hora(yo.hora, zone, formato24h),
            style = MaterialTheme.typography.titleMedium,
            textDecoration = if (yo.anulada) TextDecoration.LineThrough else null,
        )
    }
}

/*
 * Shows a modal dialog where the user writes a note to their employer about something wrong in
 * their week. It keeps no state of its own: text, error, sending flag and validity come from
 * EstadoAclaracion, and each edit, send or close is reported back through a callback. The caller
 * must write the new text into aclaracion from alCambiar, or typing will not show, because the
 * field only displays aclaracion.texto.
 */
/**
 * While enviando is true the field and both buttons are disabled. onDismissRequest still calls
 * alCerrar on an outside tap or back press.
 */
@Composable
private fun DialogoAclaracion(
    aclaracion: EstadoAclaracion,
    alCambiar: (String) -> Unit,
    alEnviar: () -> Unit,
    alCerrar: () -> Unit,
) {
    // Send is enabled only when nothing is being sent and valida is true, so this dialog never
    // calls alEnviar with text the state marks invalid.
    AlertDialog(
        onDismissRequest = alCerrar,
        title = { Text("Algo no está bien") },
        text = {
            DialogoSobreTeclado()
            Column(
                // El contenido se desplaza si no cabe en el diálogo.
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Cuéntale a tu empleador qué no está bien en tu semana " +
                        "(por ejemplo, una hora o un día). Lo verá en su panel.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The supporting line shows the error when there is one, otherwise a counter such
                // as "42 de 1000". The field sets no length cap itself. It grows from three to six
                // visible lines, then scrolls inside.
                OutlinedTextField(
                    value = aclaracion.texto,
                    onValueChange = alCambiar,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !aclaracion.enviando,
                    label = { Text("Aclaración") },
                    supportingText = {
                        Text(aclaracion.error ?: "${aclaracion.texto.length} de ${EstadoAclaracion.MAX_ACLARACION}")
                    },
                    isError = aclaracion.error != null,
                    maxLines = 6,
                    minLines = 3,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = alEnviar,
                enabled = !aclaracion.enviando && aclaracion.valida,
            ) { Text(if (aclaracion.enviando) "Enviando…" else "Enviar") }
        },
        dismissButton = {
            TextButton(onClick = alCerrar, enabled = !aclaracion.enviando) { Text("Cerrar") }
        },
    )
}

/*
 * Fills a lazy list with the "Mi semana" screen, top to bottom: a title with a back button, week
 * navigation with a loading bar, an optional employer notice, an optional error, and then the
 * worker's week data when present. Every part reads `state.value` when it composes, so a new
 * `EstadoMiSemana` updates them all together. Buttons call methods on `ModeloMiSemana` or the two
 * callbacks passed in.
 */
// Contenido de la lista de la pantalla "Mi semana".
private fun LazyListScope.contenidoMiSemana(
    yo: SemanaYo?,
    modelo: ModeloMiSemana,
    state: State<EstadoMiSemana>,
    zona: TimeZone,
    formato24h: Boolean,
    alVerAjustes: () -> Unit,
    alFirmar: (String) -> Unit,
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TituloPantalla("Mi semana", Modifier.weight(1f))
        }
    }

    // Navegación entre semanas.
    item {
	Row(
	    modifier = Modifier.fillMaxWidth(),
	    verticalAlignment = Alignment.CenterVertically,
	) {
	    IconButton(onClick = modelo::semanaAnterior) {
		Icono(Iconos.De.Nucleo("chevron_left"))
	    }
	    // The prefix is added only when `esActual` is true, so other weeks show only the formatted
	    // range.
	    Text(
		text = (if (state.value.esActual) "Esta semana: " else "") +
		    Formatos.rangoSemana(state.value.semana),
		modifier = Modifier.weight(1f),
		textAlign = TextAlign.Center,
		style = MaterialTheme.typography.titleMedium,
	    )
	    
	    // La semana actual es el techo: no hay nada que mostrar después.
	    IconButton(
		onClick = modelo::semanaSiguiente,
		enabled = !state.value.esActual,
	    ) {
		Icono(Iconos.De.Nucleo("chevron_right"))
	    }
	}
	
	// Sits in the same item as the navigation row, so the bar appears below the arrows while
	// `cargando` is true and never becomes a separate list entry.
	if (state.value.cargando) {
	    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
	}
    }

    // Avisos y errores, uno por item.
    state.value.aviso?.let { aviso ->
	item {
	    // Composed only when `aviso` is non-null; "Entendido" calls `cerrarAviso`, and the card
	    // goes away once the model clears `aviso`.
	    Card(
		colors = CardDefaults.cardColors(
		    containerColor = MaterialTheme.colorScheme.primaryContainer,
		    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
		),
	    ) {
		Column(
		    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
		    Text(
			text = "Tu empleador dice:",
			style = MaterialTheme.typography.labelMedium,
		    )
		    // Lets the user select and copy the employer's message.
		    SelectionContainer {
			Text(aviso, style = MaterialTheme.typography.bodyMedium)
		    }
		    TextButton(
			onClick = { modelo.cerrarAviso() },
		    ) {
			Text("Entendido")
		    }
		}
	    }
	}
    }
    // Errors get their own item, and "Reintentar" asks the model to `recargar`.
    state.value.error?.let { error ->
	item {
	    Aviso(
		texto = error,
		tipo = TipoAviso.ERROR,
		titulo = "No se pudo actualizar",
	    ) {
		TextButton(onClick = { modelo.recargar() }) { Text("Reintentar") }
	    }
	}
    }
    
    // With no `yo`, the list stops after the navigation, notice and error items.
    if (yo != null) {
	encabezadoItem(yo, zona, formato24h, state)
	item { Totales(yo) }
	// Shown only for a positive count; with 1 the text reads "Acéptalo o recházalo", and with 3 it
	// reads "Acéptalos o recházalos".
	if (yo.ajustesPendientes > 0) item {
	    Aviso(
		texto = "Tu empleador propuso ${TextosSemana.cantidad(yo.ajustesPendientes, "ajuste", "ajustes")} " +
		    "en esta semana. " + (if (yo.ajustesPendientes == 1) "Acéptalo o recházalo" else "Acéptalos o recházalos") + " " +
		    "antes de firmar.",
		tipo = TipoAviso.ADVERTENCIA,
		titulo = "Ajustes por responder",
	    ) {
		TextButton(onClick = alVerAjustes) { Text("Ver") }
	    }
	}
	accionesItem(yo, alFirmar, modelo, state)
	if (yo.aclaraciones.isNotEmpty()) {
	    item { Text("Aclaraciones", style = MaterialTheme.typography.titleSmall) }
	    // The "a-" prefix keeps these keys distinct from the day keys below, since keys must be
	    // unique across the whole lazy list.
	    items(yo.aclaraciones, key = { "a-" + it.id }) { aclaracion ->
		Aclaracion(aclaracion, zona, formato24h)
	    }
	}
	item { Text("Días", style = MaterialTheme.typography.titleSmall) }
	// Keyed by `fecha`, so each date may appear only once in `dias`, because Compose rejects
	// duplicate keys.
	items(yo.dias, key = { it.fecha }) { dia ->
	    Dia(dia, zona, formato24h)
	}
	// Adds space after the last day.
	item { Spacer(Modifier.height(16.dp)) }
    }
}

/*
 * Builds pieces of a list screen: each LazyListScope extension adds exactly one item, so the
 * caller's call order sets the on-screen order. Two notices send the user to planning, and a
 * header and actions row read a State<EstadoMiSemana>. The file also holds a subtitle marked as a
 * heading and a colored status chip. Callbacks are wrapped in remember keyed on their inputs, so
 * recompositions reuse the same lambda while those inputs stay equal.
 */
private fun LazyListScope.avisoInfo(
    mensaje: String,
    alPlaneacion: () -> Unit,
) {
    item {
        Aviso(
            texto = mensaje,
            tipo = TipoAviso.INFO,
            acciones = {
                TextButton(onClick = alPlaneacion) { Text("Ir a mi planeación") }
            },
        )
    }
}

/**
 * Matches avisoInfo except for the ADVERTENCIA type.
 */
private fun LazyListScope.avisoAdvertencia(
    mensaje: String,
    alPlaneacion: () -> Unit,
) {
    item {
        Aviso(
            texto = mensaje,
            tipo = TipoAviso.ADVERTENCIA,
            acciones = {
                TextButton(onClick = alPlaneacion) { Text("Ir a mi planeación") }
            },
        )
    }
}

private fun LazyListScope.encabezadoItem(
    yo: SemanaYo,
    zona: TimeZone,
    formato24h: Boolean,
    estado: State<EstadoMiSemana>,
) {
    item {
        // Reading estado.value inside the item lambda means a state change recomposes this item
        // rather than the code that built the list.
        Encabezado(yo, estado.value, zona, formato24h)
    }
}

private fun LazyListScope.accionesItem(
    yo: SemanaYo,
    alFirmar: (String) -> Unit,
    modelo: ModeloMiSemana,
    estado: State<EstadoMiSemana>,
) {
    item {
        Acciones(
            yo,
            estado.value,
            remember(alFirmar, yo) {
                { alFirmar(yo.semanaInicio) }
            },
            remember(modelo) { modelo::abrirAclaracion },
        )
    }
}

@Composable
private fun Subtitulo(texto: String) {
    Text(
        text = texto,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics {
            // heading() lets screen readers jump between sections by these titles.
            heading()
        },
    )
}

/**
 * Etiqueta de estado (chip) con los colores de fondo y de frente que recibe.
 */
@Composable
internal fun EtiquetaEstado(
    texto: String,
    fondo: Color,
    frente: Color,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = fondo,
        contentColor = frente,
    ) {
        // Padding sits inside the Surface, so the chip's background extends 10dp sideways and 4dp
        // vertically around the text.
        Text(
            text = texto,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}
