/*
 * Renders the screen where the user reviews changes that the employer proposes to their records,
 * and accepts or rejects each one. PantallaAjustes collects ModeloAjustes.estado and draws a
 * LazyColumn in a fixed order: two header items, an optional notice, an optional error, an
 * empty-state message, one TarjetaAjuste per adjustment, then a load-more button. Every tap is
 * forwarded to the model, which owns all state. When the model sets estado.respuesta,
 * DialogoRespuesta appears on top of the list, and it only reports comment edits, send and cancel
 * back to the model. Card colours and notices follow the adjustment's estado string and whether a
 * respuesta already exists.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.DecisionAjuste
import mx.com.cyvelio.nucleo.api.ItemAjuste
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloAjustes
import mx.com.cyvelio.nucleo.ui.modelos.semana.RespuestaEnCurso
import mx.com.cyvelio.nucleo.ui.plataforma.DialogoSobreTeclado
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

// Elementos fijos al inicio de la lista: título y filtros.
private const val ENCABEZADOS = 2

/**
 * The zona and formato24h parameters are only passed through to the text helpers, so every date
 * and time on the screen and in the dialog uses the same zone and clock style.
 */
@Composable
fun PantallaAjustes(
    modelo: ModeloAjustes,
    zona: TimeZone,
    formato24h: Boolean,
    modifier: Modifier = Modifier,
) {
    // Each new state emitted by the model recomposes the whole screen, including the dialog below
    // the list.
    val estado  by modelo.estado.collectAsState()
    // The list state is remembered across recompositions so the scroll position survives, and the
    // highlight effect needs it to scroll programmatically.
    val lista   = rememberLazyListState()

    // Desplaza la lista hasta el ajuste resaltado, si está cargado.
    LaunchedEffect(estado.resaltado, estado.ajustes.any { it.id == estado.resaltado }) {
        // indexOfFirst returns -1 when resaltado is null or the item is not in the loaded pages,
        // so nothing scrolls. Both keys restart the effect, so if a later page brings the
        // highlighted item in, the list still scrolls to it.
        val indice = estado.ajustes.indexOfFirst { it.id == estado.resaltado }
        if (indice >= 0) {
            // Counts the optional notice and error items that sit between the headers and the
            // cards. Example: a notice with no error and a highlighted item at index 3 gives a
            // target of 2 + 3 + 1 = 6. The empty-state item never needs counting, because it only
            // shows when the list is empty, and then indice is -1.
            val avisos = listOfNotNull(estado.aviso, estado.error).size
            // This suspend call runs in the effect's coroutine, and a change to either key cancels
            // it and starts it again.
            lista.animateScrollToItem(ENCABEZADOS + indice + avisos)
        }
    }

    // The Box pins the list to the top and centres it horizontally, which matters whenever
    // anchoLegible makes the list narrower than the screen.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            state = lista,
            modifier = Modifier.anchoLegible().fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(20.dp),
        ) {
            // First of the two unconditional items that ENCABEZADOS counts. Adding or removing an
            // item ahead of the cards without updating that constant sends the highlight scroll to
            // the wrong card.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TituloPantalla("Ajustes", modifier = Modifier.weight(1f))
                }
            }

            item {
                // The explanatory text, the filter chips and the progress bar share one item, so
                // the header count stays at 2 whether or not a load is in progress.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Cuando tu empleador corrige, agrega o anula un registro, te lo propone " +
                            "aquí. Revisa cómo estaba y cómo quedaría, y acéptalo o recházalo. " +
                            "Tu respuesta se firma con este teléfono.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both chips read the same porResponder flag, so exactly one of them is
                        // always selected. The model decides what switching the filter reloads.
                        FilterChip(
                            selected = estado.porResponder,
                            onClick = { modelo.verPorResponder(true) },
                            label = { Text("Por responder") },
                        )
                        FilterChip(
                            selected = !estado.porResponder,
                            onClick = { modelo.verPorResponder(false) },
                            label = { Text("Todos") },
                        )
                    }
                    // The progress bar is drawn inside the header item rather than as its own
                    // item, which keeps the scroll offset arithmetic fixed.
                    if (estado.cargando) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }

            // The notice comes before the error, and both come before the cards. The effect's
            // offset counts them in this position.
            estado.aviso?.let {
                item {
                    Aviso(it, TipoAviso.INFO, anunciar = true) {
                        // Dismissing goes through the model, which clears estado.aviso and so
                        // removes this item on the next state.
                        TextButton(onClick = modelo::cerrarAviso) { Text("Entendido") }
                    }
                }
            }
            estado.error?.let {
                item {
                    Aviso(it, TipoAviso.ADVERTENCIA) {
                        // Retrying asks the model to reload. The error item disappears only when
                        // the model clears estado.error.
                        TextButton(onClick = modelo::recargar) { Text("Reintentar") }
                    }
                }
            }
            // The empty message is suppressed while loading or after an error, so a pending or
            // failed request is never reported as having no adjustments. Its wording depends on
            // the active filter.
            if (!estado.cargando && estado.error == null && estado.ajustes.isEmpty()) {
                item {
                    Text(
                        if (estado.porResponder) "No tienes ajustes por responder."
                        else "Aún no hay ajustes en tus registros.",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Keying by id keeps each card's identity when pages are appended or items are updated
            // in place. LazyColumn throws if two items share a key, so ids must be unique across
            // every loaded page.
            items(
                estado.ajustes,
                key = { it.id },
            ) { ajuste ->
                TarjetaAjuste(
                    ajuste = ajuste,
                    zona = zona,
                    formato24h = formato24h,
                    resaltado = ajuste.id == estado.resaltado,
                    alAceptar = { modelo.preparar(ajuste, DecisionAjuste.ACEPTAR) },
                    alRechazar = { modelo.preparar(ajuste, DecisionAjuste.RECHAZAR) },
                )
            }

            // The button shows only while the model holds a next-page cursor. It is disabled
            // during cargandoMas so repeated taps cannot request the same page twice.
            if (estado.siguienteCursor != null) {
                item {
                    BotonTexto(
                        texto = if (estado.cargandoMas) "Cargando…" else "Cargar más",
                        alPulsar = modelo::cargarMas,
                        habilitado = !estado.cargandoMas,
                    )
                }
            }
        }
    }

    // Diálogo de confirmación de la respuesta en curso.
    estado.respuesta?.let { respuesta ->
        DialogoRespuesta(
            respuesta = respuesta,
            zona = zona,
            formato24h = formato24h,
            alCambiar = modelo::cambiarComentario,
            alEnviar  = modelo::enviarRespuesta,
            alCancelar = modelo::cancelarRespuesta,
        )
    }
}

/**
 * Draws one adjustment. A highlighted card gets a 2dp primary border in place of the default
 * outline, and the buttons only call back, leaving the decision flow to the model.
 */
@Composable
internal fun TarjetaAjuste(
    ajuste: ItemAjuste,
    zona: TimeZone,
    formato24h: Boolean,
    resaltado: Boolean,
    alAceptar: () -> Unit,
    alRechazar: () -> Unit,
) {
    val colores = LocalColoresEstado.current
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = if (resaltado) BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                 else CardDefaults.outlinedCardBorder(),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    TextosSemana.accion(ajuste),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f).semantics { heading() },
                )
                // Chooses the badge's background and text colours. Example:
                // "aplicado_sin_aceptacion" with no respuesta gets the attention colours, like
                // "pendiente". Once it is answered it falls to the primary container, as do
                // "aceptado" and any string not listed here.
                val (fondo, texto) = when (ajuste.estado) {
                    // pendiente / aplicado_sin_aceptacion sin decisión:
                    // acción pendiente del usuario → tono de atención.
                    "pendiente" -> colores.avisoFondo to colores.aviso
                    "rechazado" -> MaterialTheme.colorScheme.surfaceVariant to
                        MaterialTheme.colorScheme.onSurfaceVariant
                    "aplicado_sin_aceptacion" ->
                        if (ajuste.respuesta == null) colores.avisoFondo to colores.aviso
                        else MaterialTheme.colorScheme.primaryContainer to
                            MaterialTheme.colorScheme.onPrimaryContainer
                    else -> MaterialTheme.colorScheme.primaryContainer to
                        MaterialTheme.colorScheme.onPrimaryContainer
                }
                EtiquetaEstado(TextosSemana.estadoAjuste(ajuste), fondo, texto)
            }

            Fila("Antes", TextosSemana.antes(ajuste, zona, formato24h))
            Fila("Después", TextosSemana.despues(ajuste, zona, formato24h))
            // The Motivo row is left out entirely when motivo is null.
            ajuste.motivo?.let { Fila("Motivo", it) }

            // When propuestoPor or its nombre is null, the " por …" segment collapses to an empty
            // string, so the text reads "Propuesto el <fecha>".
            Text(
                "Propuesto${ajuste.propuestoPor?.nombre?.let { " por $it" } ?: ""} el " +
                    Formatos.fechaYHoraIso(ajuste.propuestoEn, zona, formato24h),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // aplicado_sin_aceptación: el empleador lo aplicó sin tu
            // consentimiento. Todavía puedes decidir — se avisa, sin
            // tratarlo como cerrado.
            ajuste.aplicacion
                ?.takeIf { ajuste.respuesta == null }
                ?.let { aplicacion ->
                    Aviso(
                        "Tu empleador lo aplicó sin tu aceptación" +
                            (aplicacion.aplicadoEn?.let { " (${Formatos.fechaYHoraIso(it, zona, formato24h)})" } ?: "") +
                            ". Aún puedes aceptarlo o rechazarlo." +
                            (aplicacion.nota?.let { "\nNota: $it" } ?: ""),
                        tipo = TipoAviso.INFO,
                    )
                }

            // Respuesta ya registrada.
            ajuste.respuesta?.let { respuesta ->
                Text(
                    (if (respuesta.decision == "aceptar") "Lo aceptaste" else "Lo rechazaste") +
                        (respuesta.respondidoEn?.let {
                            " (${Formatos.fechaYHoraIso(it, zona, formato24h)})"
                        } ?: "") +
                        (respuesta.comentario?.let { "\nTu comentario: «$it»" } ?: ""),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // The server-side flag puedeResponder alone decides whether the buttons appear,
            // regardless of the estado string shown above. IntrinsicSize.Min on the row, together
            // with fillMaxHeight on each button, makes both buttons as tall as the taller one when
            // a label wraps.
            if (ajuste.puedeResponder) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.height(IntrinsicSize.Min),
                ) {
                    BotonSecundario(
                        texto = "Rechazar",
                        alPulsar = alRechazar,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                    // Aceptar takes the prominent style and sits on the right; both buttons take
                    // equal weight.
                    BotonGrande(
                        texto = "Aceptar",
                        alPulsar = alAceptar,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/** Fila con etiqueta + valor, agrupada para lectores de pantalla. */
@Composable
private fun Fila(etiqueta: String, valor: String) {
    Column(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
        Text(
            etiqueta,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(valor, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Holds no state of its own: every value comes from RespuestaEnCurso. Typing goes out through
 * alCambiar and returns as respuesta.comentario, so the model is the single source of the text.
 */
@Composable
private fun DialogoRespuesta(
    respuesta: RespuestaEnCurso,
    zona: TimeZone,
    formato24h: Boolean,
    alCambiar: (String) -> Unit,
    alEnviar: () -> Unit,
    alCancelar: () -> Unit,
) {
    // This single flag picks the title, the confirm label and the comment field's label.
    val aceptar = respuesta.decision == DecisionAjuste.ACEPTAR
    // Tapping outside or pressing back routes to alCancelar, the same callback as the Cancel
    // button.
    AlertDialog(
        onDismissRequest = alCancelar,
        confirmButton = {
            TextButton(
                onClick = alEnviar,
                enabled = !respuesta.enviando,
            ) {
                Text(
                    when {
                        // enviando is checked first, so the progress label replaces the decision
                        // label for both accept and reject.
                        respuesta.enviando -> "Enviando…"
                        aceptar -> "Aceptar"
                        else -> "Rechazar"
                    },
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = alCancelar,
                enabled = !respuesta.enviando,
            ) { Text("Cancelar") }
        },
        title = { Text(if (aceptar) "¿Aceptar el ajuste?" else "¿Rechazar el ajuste?") },
        text = {
            DialogoSobreTeclado()
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Reuses the card's action and "after" texts, so the user sees what will result
                // from the decision they are confirming.
                Text(
                    TextosSemana.accion(respuesta.ajuste) + ": " +
                        TextosSemana.despues(respuesta.ajuste, zona, formato24h),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The counter only displays the length against 500. This field itself neither
                // truncates nor blocks longer input.
                OutlinedTextField(
                    value = respuesta.comentario,
                    onValueChange = alCambiar,
                    enabled = !respuesta.enviando,
                    label = {
                        Text(if (aceptar) "Comentario (opcional)" else "¿Por qué lo rechazas? (opcional)")
                    },
                    supportingText = { Text("${respuesta.comentario.length} de ${ModeloAjustes.MAX_COMENTARIO}") },
                    minLines = 2,
                    maxLines = 5,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "Tu respuesta se firma con este teléfono y queda en tus registros; " +
                        "no se puede cambiar después.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Error al enviar: se muestra dentro del diálogo,
                // conservando el comentario.
                respuesta.error?.let { Aviso(it, tipo = TipoAviso.ERROR, anunciar = true) }
            }
        },
    )
}
