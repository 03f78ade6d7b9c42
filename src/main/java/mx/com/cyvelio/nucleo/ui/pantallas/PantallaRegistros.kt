/*
 * Renders one week of check-ins as a single scrolling list fed by the state flow of
 * ModeloRegistros. The list holds a header, week navigation with a loading bar, optional banners,
 * cards for rejected and unreadable queue items, one card per day and a closing note. User actions
 * call back into the model (volver, semanaAnterior, semanaSiguiente, enviarPendientes, descartar),
 * and the model's next state emission recomposes the list. Removing a rejected or unreadable item
 * goes through a confirmation dialog whose target lives in local remembered state, so descartar
 * runs only after the user confirms. Dia draws one day and hands each entry to FilaRegistro, which
 * turns the entry's state into text and a color.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.cola.ElementoCola
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.DiaRegistros
import mx.com.cyvelio.nucleo.ui.modelos.EstadoRegistro
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRegistros
import mx.com.cyvelio.nucleo.ui.modelos.Registro
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.Textos
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/**
 * Pantalla **«Mis registros»**. Muestra **por día** las checadas
 * **registradas** y las **por enviar** con su hora, navegación entre
 * **semanas**, indicador de carga y vacío. Las banderas
 * **informativas** se ocultan.
 *
 * El estado de cada checada es **texto junto a la hora**, nunca solo
 * color, y cada fila fusiona sus líneas como un solo anuncio. Cada
 * registro enviado expone su **folio**.
 *
 * Ancho **centrado y acotado**. Estado desde [ModeloRegistros].
 */
@Composable
public fun PantallaRegistros(
    modelo: ModeloRegistros,
    formato24h: Boolean,
    modifier: Modifier = Modifier,
) {
    // collectAsState subscribes to the model's flow; each emission recomposes the screen, so every
    // section below reads the same snapshot of the state.
    val estado by modelo.estado.collectAsState()
    // A non-null value makes the cancel dialog at the end of this function appear, and resetting
    // it to null hides it; remember keeps it only across recompositions, not if the composition is
    // recreated.
    val cancelar = remember { mutableStateOf<ElementoCola?>(null) }
    var paraCancelar: ElementoCola? by cancelar
    // Same pattern for unreadable items, but only idCliente is kept because that is all descartar
    // needs.
    var paraDescartar: String? by remember { mutableStateOf(null) }
    // anchoLegible bounds the list's width and TopCenter places that narrower column in the middle
    // of wide screens.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier
                .anchoLegible()
                .fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Registros is a tab: the system back returns to Inicio, so the title row has no back
            // button.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TituloPantalla(texto = "Mis registros", modifier = Modifier.weight(1f))
                }
            }
            // The navigation row and the progress bar share one lazy item, so the bar sits
            // directly under the row without the 12.dp gap that spacedBy puts between items.
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = { modelo.semanaAnterior() }) {
                        Icon(
                            imageVector = Icons.Filled.ChevronLeft,
                            contentDescription = Textos.SEMANA_ANTERIOR_DESC,
                        )
                    }
                    // The "Esta semana: " prefix appears only when esActual is true; otherwise
                    // only the formatted range of estado.semana is shown.
                    Text(
                        text = (if (estado.esActual) "Esta semana: " else "") +
                            Formatos.rangoSemana(estado.semana),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                    // Disabled while the current week is shown, so this button cannot move past
                    // the current week.
                    IconButton(
                        onClick = { modelo.semanaSiguiente() },
                        enabled = !estado.esActual,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.ChevronRight,
                            contentDescription = Textos.SEMANA_SIGUIENTE_DESC,
                        )
                    }
                }
                // The bar only adds to the header; the sections below are still emitted from the
                // same state while cargando is true.
                if (estado.cargando) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            // Evaluated each time the list content is rebuilt; a null result adds no item at all.
            val sinServidor = estado.avisoSinServidor(formato24h)
            if (sinServidor != null) {
                item {
                    Aviso(
                        texto = sinServidor.texto,
                        tipo = TipoAviso.ADVERTENCIA,
                        titulo = sinServidor.titulo,
                        anunciar = true,
                    )
                }
            }
            // Example: porEnviar = 1 picks the singular phrase from TextosSemana.cantidad and
            // "enviará", while 3 picks the plural phrase and "enviarán"; zero or less adds no
            // banner.
            if (estado.porEnviar > 0) {
                item {
                    Aviso(
                        texto = TextosSemana.cantidad(
                            estado.porEnviar,
                            "checada sigue",
                            "checadas siguen",
                        ) + " en este teléfono y se " +
                            (if (estado.porEnviar == 1) "enviará" else "enviarán") +
                            " al haber internet.",
                        tipo = TipoAviso.INFO,
                        acciones = {
                            TextButton(onClick = { modelo.enviarAhora() }) {
                                // The button only asks the model to send; the banner stays until a
                                // later state reports porEnviar as 0.
                                Text(Textos.ENVIAR_AHORA)
                            }
                        },
                    )
                }
            }
            // The heading item is emitted only with at least one rejected element, and its heading
            // semantics let screen readers jump between section titles.
            if (estado.rechazadas.isNotEmpty()) {
                item {
                    Text(
                        text = Textos.TITULO_CORREGIR_REGS,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.semantics { heading() },
                    )
                }
                // Keys are prefixed "r-" and "i-" because LazyColumn keys must be unique across
                // the whole list, so a rejected and an unreadable element with the same idCliente
                // do not collide.
                items(estado.rechazadas, key = { "r-" + it.idCliente }) { el ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = LocalColoresEstado.current.peligro.copy(alpha = 0.1f),
                        ),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = el.tipo.texto,
                                        style = MaterialTheme.typography.bodyLarge,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    // The status line joins the message text from Textos.cola with
                                    // the device-side time, formatted in the state's zone and
                                    // tinted with the danger color.
                                    Text(
                                        text = Textos.cola(Textos.rechazo(el.error?.codigo, el.error?.detalle), el.tipo) +
                                            " · " + Formatos.hora(el.creadaMs, estado.semana.zona, formato24h),
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = LocalColoresEstado.current.peligro,
                                    )
                                }
                                // Tapping only records the element; the actual removal happens in
                                // the dialog's confirm button.
                                IconButton(onClick = { paraCancelar = el }) {
                                    Icon(
                                        imageVector = Icons.Filled.Delete,
                                        contentDescription = "Cancelar checada",
                                        tint = LocalColoresEstado.current.peligro,
                                    )
                                }
                            }
                            Row { BotonesRegistro(modelo, el, cancelar)() }
                        }
                    }
                }
            }
            // Unreadable elements get their own titled section, emitted only when that list is
            // non-empty.
            if (estado.ilegibles.isNotEmpty()) {
                item {
                    Text(
                        text = Textos.TITULO_NO_SE_ENTIENDE,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.semantics { heading() },
                    )
                }
                items(estado.ilegibles, key = { "i-" + it.idCliente }) { el ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                        ),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // These cards show creadaMs in the week's zone, the
                            // device-recorded moment, rather than a confirmed time.
                            Text(
                                text = Formatos.hora(el.creadaMs, estado.semana.zona, formato24h),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                text = "No se entendió tu registro. Puede ser error del sistema; recarga la app o inténtalo más tarde.",
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // Only the id is stored, which opens the second dialog below.
                            TextButton(onClick = { paraDescartar = el.idCliente }) {
                                Text("Descartar registro")
                            }
                        }
                    }
                }
            }
            // One card per day keyed by fecha.toString(), so two days with the same date in
            // estado.dias would break the uniqueness of keys.
            items(estado.dias, key = { it.fecha.toString() }) { dia ->
                Dia(registros = dia, formato24h = formato24h)
            }
            // Always the last item, so the note follows the day cards even when no other section
            // is shown.
            item {
                Text(
                    text = Textos.NOTA_HORA_DISPOSITIVO,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // The dialog is emitted after the Box but shows as its own window; confirm calls descartar and
    // then clears the target, while dismiss and the outside tap only clear it.
    paraCancelar?.let { el ->
        AlertDialog(
            onDismissRequest = { paraCancelar = null },
            confirmButton = {
                TextButton(onClick = { modelo.descartar(el.idCliente); paraCancelar = null }) {
                    Text("Cancelar checada")
                }
            },
            dismissButton = {
                TextButton(onClick = { paraCancelar = null }) { Text("Volver") }
            },
            title = { Text("¿Cancelar esta checada?") },
            text = { Text("Ya no se intentará enviar; es posible que la servira esa fecha.") },
        )
    }
    // Both dialogs end in the same model call, descartar(idCliente); they differ only in the texts
    // shown to the user.
    paraDescartar?.let { idCliente ->
        AlertDialog(
            onDismissRequest = { paraDescartar = null },
            confirmButton = {
                TextButton(onClick = { modelo.descartar(idCliente); paraDescartar = null }) {
                    Text("Descartar registro")
                }
            },
            dismissButton = {
                TextButton(onClick = { paraDescartar = null }) { Text("Cancelar") }
            },
            title = { Text("¿Descartar este registro?") },
            text = { Text("Se elimina del teléfono. La servira esa fecha. Esta acción no se puede deshacer.") },
        )
    }
}

/**
 * Draws one day: a heading with the date, a "Sin registros" line when the day has no entries, then
 * the entries separated by dividers.
 */
@Composable
internal fun Dia(registros: DiaRegistros, formato24h: Boolean) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // replaceFirstChar turns only the first character to upper case, so a date text that
            // starts with a lower-case weekday comes out capitalized; an empty string stays
            // unchanged.
            val fecha = Formatos.fechaLarga(registros.fecha)
                .replaceFirstChar { it.uppercase() }
            Text(
                text = fecha,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.semantics { heading() },
            )
            if (registros.registros.isEmpty()) {
                Text(
                    text = "Sin registros",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A divider is drawn before every entry except the first, so n entries produce n - 1
            // dividers.
            registros.registros.forEachIndexed { posicion, registro ->
                if (posicion > 0) HorizontalDivider()
                FilaRegistro(registro, formato24h)
            }
        }
    }
}

/**
 * Una checada. La hora va **grande** (columna derecha) y el detalle a
 * la izquierda; el estado se expresa con texto, no solo color.
 */
@Composable
private fun FilaRegistro(registro: Registro, formato24h: Boolean) {
    // Read once here and reused below for both the flag color and the pending color.
    val colores = LocalColoresEstado.current
    // Las banderas informativas no se muestran.
    val banderas = registro.banderas
        .filter { it !in Textos.BANDERAS_INFORMATIVAS }
    // The empty semantics block adds no properties of its own; its only effect is
    // mergeDescendants, which merges type, status and time into one accessibility node.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // El tipo de checada resalta sobre el detalle.
            Text(
                text = registro.tipo.texto,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
            )
            // The when covers both EstadoRegistro values and yields a text and color pair, which
            // is destructured into estado and colorEstado.
            val (estado, colorEstado) = when (registro.estado) {
                // Registrada: muestra el **folio**; si hubo banderas de
                // revisión se expresan con texto, no solo color.
                EstadoRegistro.REGISTRADA -> {
                    // Example: folio 42 with two kept flags whose labels are "X" and "Y" gives
                    // "Folio 42 · En revisión: x, y", with each label from Textos.bandera
                    // lower-cased.
                    val detalle = if (banderas.isEmpty()) {
                        "Folio ${registro.folio}"
                    } else {
                        "Folio ${registro.folio} · En revisión: " +
                            banderas.joinToString(", ") {
                                Textos.bandera(it).lowercase()
                            }
                    }
                    // The color tracks the same check as the text: onSurfaceVariant with no flags
                    // left after filtering, the warning color otherwise.
                    detalle to (
                        if (banderas.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant
                        else colores.aviso
                    )
                }

                // Unsent entries get a fixed label that marks the time as the phone's, plus the
                // warning color.
                EstadoRegistro.POR_ENVIAR ->
                    "Por enviar · hora del teléfono" to colores.aviso
            }
            Text(
                text = estado,
                style = MaterialTheme.typography.bodyMedium,
                color = colorEstado,
            )
        }
        // The large time uses instanteMs in the entry's own zone, unlike the unreadable cards,
        // which use creadaMs and estado.semana.zona.
        Text(
            text = Formatos.hora(registro.instanteMs, registro.zona, formato24h),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
