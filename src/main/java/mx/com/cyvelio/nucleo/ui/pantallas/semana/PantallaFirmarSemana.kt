/*
 * Renders the screen where a worker signs their own week, driven entirely by the `paso` state that
 * ModeloFirmaSemana exposes. PantallaFirmarSemana collects that state and picks one of four
 * branches: a loading indicator, an error with retry, the signing form, or a confirmation card.
 * Firmando builds the form from the week held in the current step and shows its totals through
 * Resumen. It sends every user action back to the model: accepting, drawing strokes, clearing and
 * confirming. The model answers with a new step, which recomposes the screen. Contenido wraps
 * every branch except loading in the same scrollable, readable-width column.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.Cargando
import mx.com.cyvelio.nucleo.ui.componentes.LienzoFirma
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloFirmaSemana
import mx.com.cyvelio.nucleo.ui.modelos.semana.PasoFirma
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana
import mx.com.cyvelio.nucleo.ui.textos.zonaHoraria

/**
 * Pantalla para firmar la propia semana.
 *
 * Muestra los totales de la semana, pide aceptar el resumen y captura la firma
 * con el dedo en un lienzo táctil. Si la semana cambió al revisarla, se muestra
 * una advertencia.
 *
 * @param modelo Modelo de la pantalla.
 * @param formato24h true para mostrar horas en 24 horas.
 * @param alTerminar Se llama al tocar Listo o Volver.
 * @param alVerAjustes Abre los ajustes de la semana, para revisar lo pendiente.
 */
@Composable
public fun PantallaFirmarSemana(
    modelo: ModeloFirmaSemana,
    formato24h: Boolean,
    alTerminar: () -> Unit,
    alVerAjustes: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState subscribes to the model's flow, so each new PasoFirma recomposes the screen;
    // the screen keeps no state of its own beyond what the model emits.
    val paso by modelo.paso.collectAsState()

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Binding the delegated property to a local value lets each branch smart-cast to its
        // PasoFirma subtype and read fields such as mensaje or respuesta.
        when (val actual = paso) {
            // Loading is placed straight in the Box, outside Contenido, so it gets no scroll,
            // padding or width limit.
            PasoFirma.Cargando -> Cargando("Cargando tu semana…")

            is PasoFirma.Error -> Contenido {
                Aviso(
                    texto = actual.mensaje,
                    tipo = TipoAviso.ADVERTENCIA,
                    titulo = "No se pudo cargar la semana",
                    anunciar = true,
                )
                // Retry hands control back to the model through reintentarCarga, while Volver
                // leaves through alTerminar without retrying.
                BotonGrande("Reintentar", alPulsar = modelo::reintentarCarga)
                BotonTexto("Volver", alPulsar = alTerminar)
            }

            is PasoFirma.Firmando -> Firmando(
                firmando = actual,
                modelo = modelo,
                formato24h = formato24h,
                alVerAjustes = alVerAjustes,
            )

            is PasoFirma.Confirmada -> Contenido {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 24.dp)
                        // Una sola tarjeta legible para el lector de pantalla.
                        .semantics(mergeDescendants = true) {
                            // A polite live region makes screen readers announce the card when it
                            // appears, without cutting off speech already in progress.
                            liveRegion = LiveRegionMode.Polite
                        },
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon has no description because the heading inside the same merged card
                    // already states the outcome.
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(88.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    // A non-null respuesta selects "Semana confirmada". A null one means the step
                    // is Confirmada without a fresh response, so the text says the week was
                    // already confirmed.
                    Text(
                        text = if (actual.respuesta != null) {
                            "Semana confirmada"
                        } else {
                            "Ya confirmaste esta semana"
                        },
                        modifier = Modifier.semantics { heading() },
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
                // The folio and code appear only with a respuesta. For example, seq 42 and
                // hashCorto "a1b2" render as "Folio 42 · código a1b2".
                actual.respuesta?.let { respuesta ->
                    Text(
                        text = "Folio ${respuesta.seq} · código ${respuesta.hashCorto}",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = "Tu firma y la de este teléfono quedaron en el " +
                            "registro. Si después cambia algo de esta semana, te " +
                            "pediremos confirmarla otra vez.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Listo only calls alTerminar and sends nothing to the model.
                BotonGrande("Listo", alPulsar = alTerminar)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Partes de la pantalla
// ---------------------------------------------------------------------------

/** Columna desplazable de ancho legible y con margen, común a todos los pasos. */
@Composable
private fun Contenido(contenido: @Composable () -> Unit) {
    // Padding comes after verticalScroll, so the margin sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .anchoLegible()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        contenido()
    }
}

/**
 * Signing form for PasoFirma.Firmando. Every value shown comes from the step, and every action
 * goes to the matching method on modelo.
 */
@Composable
private fun Firmando(
    firmando: PasoFirma.Firmando,
    modelo: ModeloFirmaSemana,
    formato24h: Boolean,
    alVerAjustes: () -> Unit,
) {
    val yo = firmando.semana
    val totales = yo.totales
    // Dates on this form use the zone taken from the week's own zonaHoraria, not a zone passed in
    // by the caller.
    val zona = zonaHoraria(yo.zonaHoraria)

    Contenido {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TituloPantalla("Firmar mi semana")
            Text(
                text = "Semana del ${TextosSemana.rango(yo.semanaInicio, zona)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
            )
        }

        // The cambio flag on the step decides whether the changed-week warning appears; it is
        // announced so a screen reader user hears it.
        if (firmando.cambio) {
            Aviso(
                texto = "Tu semana cambió mientras la revisabas. Revisa los cambios y vuelve a firmar.",
                tipo = TipoAviso.ADVERTENCIA,
                anunciar = true,
            )
        }

        // Minute totals go through TextosPatron.duracion, and the counts are shown as plain
        // integers.
        Resumen(
            listOf(
                "Horas trabajadas" to TextosPatron.duracion(totales.minutosTrabajados),
                "Horas extra" to TextosPatron.duracion(totales.minutosExtra),
                "Días trabajados" to totales.diasTrabajados.toString(),
                "Retardos" to totales.retardos.toString(),
                "Faltas" to totales.faltas.toString(),
                "Días sin salida" to totales.sinSalidas.toString(),
            ),
        )

        // The note appears only when a previous confirmation exists and is no longer vigente; a
        // current confirmation or none prints nothing.
        yo.confirmacion?.takeIf { !it.vigente }?.let { anterior ->
            Text(
                text = "Ya la habías confirmado el " +
                    "${Formatos.fechaYHoraIso(anterior.confirmadaEn, zona, formato24h)}, " +
                    "pero cambió después.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        when {
            // Pending adjustments take priority over every other reason. Either the step flag or
            // the week's reason code can trigger this branch, and the text is always looked up
            // with the fixed code, so the message is the same whichever condition fired.
            firmando.ajustesPendientes || yo.motivoNoConfirmar == "ajustes_pendientes" -> {
                Aviso(
                    texto = TextosSemana.motivoNoConfirmar("ajustes_pendientes")!!,
                    tipo = TipoAviso.ADVERTENCIA,
                    acciones = {
                        TextButton(onClick = alVerAjustes) { Text("Ver ajustes") }
                    },
                )
            }
            // Otherwise, a week that can't be confirmed maps its reason code to text; if the
            // lookup gives null, no notice is shown. When puedeConfirmar is true, nothing matches
            // and no notice appears.
            !yo.puedeConfirmar -> TextosSemana.motivoNoConfirmar(yo.motivoNoConfirmar)?.let {
                Aviso(texto = it, tipo = TipoAviso.INFO)
            }
        }

        // Aceptación: una fila tocable completa, no solo el cuadrito.
        val habilitado = !firmando.enviando
        // The whole row is one toggleable control with the checkbox role, so any tap on it calls
        // modelo.aceptar. habilitado turns it off while a submission is being sent.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(
                    value = firmando.acepto,
                    role = Role.Checkbox,
                    enabled = habilitado,
                    onValueChange = modelo::aceptar,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With onCheckedChange null, the box takes no clicks of its own and only mirrors
            // firmando.acepto, which avoids a second, nested toggle target.
            Checkbox(
                checked = firmando.acepto,
                onCheckedChange = null,
            )
            Text(
                text = "Revisé mis días y horas de esta semana y confirmo que son correctos.",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        // The canvas draws firmando.firma as the model returns it and only reports stroke starts
        // and moves. The stroke data itself lives in the model.
        LienzoFirma(
            firma = firmando.firma,
            alEmpezar = modelo::empezarTrazo,
            alSeguir = modelo::seguirTrazo,
            habilitado = habilitado,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Tu firma se guarda como imagen junto con tu confirmación.",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Clearing is enabled only when something has been drawn and no submission is in
            // flight.
            BotonTexto(
                "Borrar firma",
                alPulsar = modelo::borrarFirma,
                habilitado = !firmando.firma.vacia && !firmando.enviando,
            )
        }

        run {
            // The labeled return leaves the run block early when there is no error, so the notice
            // is skipped.
            val error = firmando.error ?: return@run
            Aviso(texto = error, tipo = TipoAviso.ERROR, anunciar = true)
        }

        // The button shows "Enviando…" while a submission is in flight. It stays disabled during
        // sending and whenever the week can't be confirmed.
        BotonGrande(
            texto = if (firmando.enviando) "Enviando…" else "Confirmar semana",
            alPulsar = modelo::confirmar,
            habilitado = !firmando.enviando && yo.puedeConfirmar,
        )
    }
}

/**
 * Tabla de totales clara: nombre a la izquierda, valor a la derecha. Cada fila
 * se anuncia como un solo enunciado.
 */
@Composable
private fun Resumen(filas: List<Pair<String, String>>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows render in list order, and each merges its two texts so the row is read as one
        // phrase, such as "Faltas 2".
        for ((nombre, valor) in filas) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives the name all the free width, which pushes the value to the
                // right edge.
                Text(
                    text = nombre,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = valor,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}
