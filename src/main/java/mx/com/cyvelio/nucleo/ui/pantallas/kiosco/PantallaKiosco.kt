/*
 * Draws the kiosk screen from the model's state flow. While composed, it keeps a clock ticking
 * once per second and sends a heartbeat every 30 s. Content is laid out only when the kiosk state
 * is Activo, with a QR margin chosen by orientation. Check-in, QR and exit actions pass through to
 * ContenidoKiosco, and an admin request opens DialogoAdmin through local remembered state.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.cola.ErrorCola
import mx.com.cyvelio.nucleo.kiosco.ElementoColaKiosco
import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco
import mx.com.cyvelio.nucleo.kiosco.SinEnviarKiosco
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.CodigoQr
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.EstadoPantallaKiosco
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloKiosco
import mx.com.cyvelio.nucleo.ui.plataforma.FijacionKiosco
import mx.com.cyvelio.nucleo.ui.qr.GeneradorQr
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosKiosco
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana
import mx.com.cyvelio.nucleo.ui.textos.fechaLocal

/** Margen alrededor del QR del kiosco. */
private val MARGEN_QR_KIOSCO = 32.dp
/** Reserva de altura para el bloque de texto (barra y explicación) bajo el QR. */
private val RESERVA_TEXTO_QR = 96.dp

@Composable
fun PantallaKiosco(
    modelo: ModeloKiosco,
    formato24h: Boolean,
    alChecar: (TipoChecada) -> Unit,
    alMostrarQr: () -> Unit,
    alSalir: () -> Unit,
) {
    val estado by modelo.estado.collectAsState()
    // Seeded from modelo.ahoraMs() so the first frame already shows the current time before the
    // clock effect runs.
    val ahora = remember { mutableLongStateOf(modelo.ahoraMs()) }
    var mostrarDialogo by remember { mutableStateOf(false) }

    // Reloj a 1 Hz, alineado al cambio de segundo.
    LaunchedEffect(Unit) {
        // The loop runs until the effect is cancelled, which happens when this composable leaves
        // composition.
        while (true) {
            ahora.longValue = modelo.ahoraMs()
            // Sleeps to the next whole second: at 12_345_678 ms the remainder is 678, so it waits
            // 322 ms.
            delay(1000L - ahora.longValue.mod(1000L))
        }
    }

    // Latido del host cada 30 s.
    LaunchedEffect(Unit) {
        while (true) {
            // The first pulse fires only after 30 s, not at start.
            delay(ModeloKiosco.INTERVALO_PULSO_MS)
            modelo.pulso()
        }
    }

    // Sin kiosco activo no hay nada que mostrar.
    val activo = estado.kiosco as? EstadoKiosco.Activo ?: return

    // El dialogo de admin vive fuera de este contenedor.
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
        ContenidoKiosco(
            activo,
            ahora.longValue,
            estado,
            formato24h,
            alChecar,
            alMostrarQr,
            alSalir,
            onAdmin = { mostrarDialogo = true },
        )
    }

    // Because of the early return above, the dialog is also hidden whenever the kiosk is not
    // Activo.
    if (mostrarDialogo) {
        DialogoAdmin(
            kiosco = estado,
            modelo = modelo,
            formato24h = formato24h,
            alCerrar = { mostrarDialogo = false },
        )
    }
}

/*
 * Draws the kiosk's attendance buttons: a muted text button to exit, and a grid of check buttons
 * that report the chosen TipoChecada through a callback. BotonesChecar turns TextosKiosco.BOTONES
 * into a list of rows, lays each row out in a weighted Row inside a Column, and the flags
 * horizontal and grande choose both the grouping and the text size.
 */
/**
 * Botón mínimo para salir: texto sin fondo, grisáceo y con relleno reducido.
 */
@Composable
private fun BotonSalirDiscreto(
    alPulsar: () -> Unit,
    modifier: Modifier,
) {
    // The content color is onSurfaceVariant at 60% alpha, and the 12 by 4 dp padding replaces the
    // default padding, so the button stays small and faint.
    TextButton(
        onClick = alPulsar,
        modifier = modifier,
        colors =
            ButtonDefaults.textButtonColors(
                contentColor =
                    MaterialTheme.colorScheme.onSurfaceVariant
                        .copy(alpha = 0.6f),
            ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Text(text = TextosKiosco.BOTON_SALIR_GRANDE)
    }
}

/**
 * Botones de checada. Entrada y salida usan el color principal; el resto, el tonal.
 */
@Composable
private fun BotonesChecar(
    horizontal: Boolean,
    grande: Boolean,
    alChecar: (TipoChecada) -> Unit,
    modifier: Modifier,
) {
    // En horizontal (sin vista grande) todos los botones van en una sola fila;
    // en otro caso, un botón por fila.
    val filas =
        when {
            // For example, if BOTONES held four types, horizontal without grande gives one row of
            // four; any other combination gives four rows of one.
            horizontal && !grande -> listOf(TextosKiosco.BOTONES)
            else -> TextosKiosco.BOTONES.map { listOf(it) }
        }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (fila in filas) {
            // Giving every Row weight 1 splits the Column's height equally among the rows, after
            // the 16 dp gaps, so the caller's modifier must bound that height.
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (checada in fila) {
                    // Weight 1 splits the row width equally. fillMaxHeight takes the row's share,
                    // and the 96 dp minimum keeps a floor when that share is smaller.
                    Button(
                        onClick = { alChecar(checada) },
                        modifier =
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .heightIn(min = 96.dp),
                        shape = MaterialTheme.shapes.large,
                        colors =
                            if (checada == TipoChecada.ENTRADA || checada == TipoChecada.SALIDA) {
                                // Entry and exit use the primary filled colors; every other type
                                // uses the tonal colors.
                                ButtonDefaults.buttonColors()
                            } else {
                                ButtonDefaults.filledTonalButtonColors()
                            },
                    ) {
                        Text(
                            text = TextosKiosco.boton(checada),
                            style =
                                if (grande) {
                                    // Large view uses displaySmall; otherwise headlineSmall.
                                    MaterialTheme.typography.displaySmall
                                } else {
                                    MaterialTheme.typography.headlineSmall
                                },
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Shows a kiosk QR code that rotates every 30 seconds, with a small countdown bar and an automatic
 * return after 60 seconds. A ticking `ahora` value recomposes the screen at each second boundary.
 * That clock is split into 30‑second buckets: each new bucket, or a change of `kioscoId`, fetches
 * a fresh code from `modelo.qr()`. The code's text is then turned into a matrix and drawn at a
 * side length clamped to the window. Nothing is drawn unless the model's kiosk state is `Activo`.
 */
// Pantalla de QR dedicada (cómoda para que el celular lo lea bien). El QR
// rota cada 30 s (clock bucketing) con una barra chica de cuenta regresiva.

@Composable
fun PantallaQrKiosco(
    modelo: ModeloKiosco,
    nombreApp: String,
    alVolver: () -> Unit,
) {
    // The screen recomposes whenever the model's state changes, so it can appear or vanish when
    // the kiosk becomes or stops being `Activo`.
    val estadoPantalla by modelo.estado.collectAsState()
    // `ahora` se refresca en cada cambio de segundo del reloj del modelo.
    var ahora by remember { mutableLongStateOf(modelo.ahoraMs()) }
    LaunchedEffect(Unit) {
        while (true) {
            ahora = modelo.ahoraMs()
            // Sleeps only until the next whole second, for example 655 ms when `ahora` is 12_345,
            // so ticks stay aligned to the model's clock instead of drifting.
            delay(1000L - ahora.mod(1000L))
        }
    }
    // Volver al inicio tras 60 s (sin tocar nada): la ruta de vuelta la
    // decide el padre.
    LaunchedEffect(Unit) { delay(ModeloKiosco.QR_VISIBLE_MS); alVolver() }

    val ventanaQrMs = 30_000L
    // `Activo` aporta el kioscoId; el resto viene del clock bucket, no del
    // estado.
    val activo = (estadoPantalla.kiosco as? EstadoKiosco.Activo) ?: return
    // Integer window index, for example 95_000 ms gives bucket 3. Effects declared above the early
    // return keep running even when nothing is drawn.
    val bucket = ahora.floorDiv(ventanaQrMs)
    // Keyed so `modelo.qr()` runs once per window or kiosk change rather than on every one‑second
    // recomposition. A null result falls through to the spinner.
    val qr = remember(bucket, activo.kioscoId) { modelo.qr() }
    // The matrix is rebuilt only when the text changes. An encoding failure becomes null instead
    // of crashing, which shows the spinner.
    val matriz = remember(qr?.texto) { qr?.let { runCatching { GeneradorQr.generar(it.texto) }.getOrNull() } }
    // Milliseconds left in the current window: with `ahora` 95_000, 30_000 + 90_000 − 95_000 =
    // 25_000, so `progreso` is about 0.83.
    val msRestantes = (ventanaQrMs + bucket * ventanaQrMs - ahora).coerceIn(0L, ventanaQrMs)
    val progreso = msRestantes / ventanaQrMs.toFloat()

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        val ladoQr = ladoQrKiosco(maxWidth, maxHeight * 2)
        // Centrado vertical con overflow seguro: si QR + barra + texto no
        // caben (ventanas pequeñas), todo el bloque hace scroll en vez de
        // cortarse.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(MARGEN_QR_KIOSCO),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Caps the side so the code, reserve and three margins fit the height. On a 600 dp
            // window, the cap is 600 − 96 − 96 = 408 dp. The 120 dp floor can overflow small
            // windows, which the scroll absorbs.
            val ladoReal = minOf(ladoQr, this@BoxWithConstraints.maxHeight - RESERVA_TEXTO_QR - MARGEN_QR_KIOSCO * 3)
                .coerceAtLeast(120.dp)
            if (matriz != null) {
                CodigoQr(
                    matriz = matriz,
                    descripcion = "Código QR del kiosco para checar con la app",
                    modifier = Modifier.size(ladoReal),
                )
            } else {
                // A placeholder of the same size keeps the layout from jumping when the matrix
                // arrives.
                Box(modifier = Modifier.size(ladoReal), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // The bar shrinks from full to empty over each window, and its width never exceeds the
            // QR side.
            LinearProgressIndicator(
                progress = { progreso },
                modifier = Modifier.widthIn(max = ladoReal).fillMaxWidth(),
            )
            Text(
                text = "Escanea este código con la app $nombreApp al checar desde tu teléfono",
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = ladoReal),
            )
            // Calls the same callback as the 60‑second timeout.
            BotonSecundario(
                texto = "Volver",
                alPulsar = alVolver,
                modifier = Modifier.widthIn(max = 320.dp),
            )
        }
    }
}

/*
 * Renders the administrator dialog of a kiosk tablet from an EstadoPantallaKiosco snapshot and
 * passes every action on to ModeloKiosco. The dialog only reads state: sending pending punches,
 * retrying, discarding and checking with the server are all calls on the model. Their effects show
 * up when a new kiosco value arrives on recomposition. A locally remembered item drives a second
 * confirmation dialog, so a discard reaches the model only after an explicit confirm. Rejected
 * entries are listed with their formatted device time and error text, and permiteReintentar
 * decides which of them offer a retry.
 */
/**
 * Stays open until alCerrar runs, either from the Cerrar button or a dismiss request; formato24h
 * and kiosco.zona only affect how rejected punch times are printed.
 */
@Composable
private fun DialogoAdmin(
    kiosco: EstadoPantallaKiosco,
    modelo: ModeloKiosco,
    formato24h: Boolean,
    alCerrar: () -> Unit,
) {
    // Holds the rejected item awaiting discard confirmation and survives recompositions caused by
    // new kiosco values; null means no confirmation is shown.
    var seleccionado by remember { mutableStateOf<ElementoColaKiosco?>(null) }

    AlertDialog(
        onDismissRequest = alCerrar,
        title = { Text("Esta tablet es el kiosco") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Any fijacion value other than the two named modes falls through to the unpinned
                // message.
                val estadoFijacion = when (kiosco.fijacion) {
                    FijacionKiosco.DISPOSITIVO_DUENO ->
                        "Pantalla fija: la app administra esta tablet (solo se sale con «Salir del modo kiosco» y la cuenta del dueño o de un supervisor)."
                    FijacionKiosco.FIJACION_PANTALLA ->
                        "Pantalla fijada con la función del sistema. Para que nadie pueda salir, haz que la app administre la tablet (ver el manual)."
                    else ->
                        "La pantalla no está fijada: activa «Fijar pantalla» en los ajustes de seguridad de la tablet."
                }
                Text(estadoFijacion, style = MaterialTheme.typography.bodyMedium)

                // With porEnviar 1 the verb is singular ("enviará") and with 3 it is plural
                // ("enviarán"); the noun phrase comes from TextosSemana.cantidad, which is given
                // both forms, and zero replaces the whole sentence.
                Text(
                    if (kiosco.porEnviar == 0) "Todo está enviado."
                    else "${TextosSemana.cantidad(kiosco.porEnviar, "checada sigue", "checadas siguen")} en la " +
                        "tablet y se ${if (kiosco.porEnviar == 1) "enviará" else "enviarán"} al haber internet.",
                    style = MaterialTheme.typography.bodyLarge,
                )

                if (kiosco.porEnviar > 0) {
                    // Enabled only while online and not already syncing, so repeated taps cannot
                    // start a second send; the label reads "Enviando…" for the duration.
                    BotonSecundario(
                        texto = if (kiosco.sincronizando) "Enviando…" else "Enviar ahora",
                        alPulsar = modelo::sincronizarAhora,
                        habilitado = kiosco.enLinea && !kiosco.sincronizando,
                    )
                }

                if (kiosco.rechazadas.isNotEmpty()) {
                    HorizontalDivider()
                    Text("No aceptadas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    kiosco.rechazadas.forEach { item ->
                        Column {
                            Text(
                                "${item.nombreCorto} · ${item.tipo.texto} · " +
                                    Formatos.fechaYHoraIso(item.horaDispositivo, kiosco.zona, formato24h),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // Both arguments are null when the item carries no error, and
                            // TextosKiosco.rechazo receives them as they are.
                            Text(
                                TextosKiosco.rechazo(item.error?.codigo, item.error?.detalle),
                                style = MaterialTheme.typography.bodyMedium,
                                color = LocalColoresEstado.current.peligro,
                            )
                            Row {
                                // Solo se ofrece reintentar lo rechazado con estado 402;
                                // los demás rechazos se pueden descartar.
                                if (permiteReintentar(item.error)) {
                                    // The retry is keyed by idCliente rather than by position in
                                    // the list, so it targets the same item even if rechazadas
                                    // changes between compositions.
                                    TextButton(onClick = { modelo.reintentar(item.idCliente) }) {
                                        Text("Reintentar")
                                    }
                                }
                                // Only records the item; the actual modelo.descartar call happens
                                // in the confirmation dialog below.
                                TextButton(onClick = { seleccionado = item }) { Text("Descartar") }
                            }
                        }
                    }
                }

                HorizontalDivider()
                Text(
                    "Para dejar de usar esta tablet como kiosco, toca «Salir del modo kiosco» " +
                        "(arriba a la derecha) y entra con la cuenta del dueño o de un supervisor de esta sucursal. " +
                        "El dueño también la puede desactivar desde el panel web (Sucursales, Kioscos).",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Disabled while comprobando is true, so checks cannot overlap; the optional
                // mensaje below is printed only when it is non-null.
                BotonSecundario(
                    texto = if (kiosco.comprobando) "Comprobando…" else "Comprobar con el servidor",
                    alPulsar = modelo::comprobarAhora,
                    habilitado = !kiosco.comprobando,
                )
                kiosco.mensaje?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        },
        confirmButton = { TextButton(onClick = alCerrar) { Text("Cerrar") } },
    )

    // Composed after the main dialog so it appears over it. Confirming discards by idCliente and
    // clears the selection, while cancel or dismiss only clears it and leaves the item in
    // rechazadas.
    seleccionado?.let { item ->
        AlertDialog(
            onDismissRequest = { seleccionado = null },
            title = { Text("Eliminar del kiosco") },
            text = {
                Text(
                    "Se eliminará esta checada. Úsalo solo si ya está " +
                        "registrada en otro lado.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { modelo.descartar(item.idCliente); seleccionado = null },
                ) { Text("Eliminar", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { seleccionado = null }) { Text("Cancelar") } },
        )
    }
}

/**
 * A null error has no status, so the safe call yields null and the comparison is false; only a
 * status of exactly 402 allows a retry.
 */
private fun permiteReintentar(error: ErrorCola?): Boolean = error?.status == 402

/*
 * Renders the screen shown once the kiosco is deactivated, and every text, warning and dialog is
 * driven by the estado flow of ModeloKiosco. The main column picks one of two explanations, warns
 * about checadas still waiting to be sent, and offers a single exit button. That button only opens
 * a local confirmation dialog, and confirming it calls modelo.salir(alSalir). Whenever
 * estado.confirmarBorrado is non-null, a second dialog lists those checadas and hands the choice
 * back to the model through confirmarBorrado(alSalir) or cancelarBorrado. This screen never calls
 * alSalir itself; it only passes it on to the model.
 */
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
                alPulsar = { mostrarConfirmacion = true },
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
            text = { ContenidoBorradoKiosco(pendientes, estado.zona, formato24h) },
        )
    }
}

/**
 * Cuerpo del diálogo de borrado: las checadas sin enviar, una por línea (nombre, tipo y hora del
 * dispositivo), para que el dueño las anote antes de que se borren.
 */
@Composable
private fun ContenidoBorradoKiosco(
    pendientes: List<SinEnviarKiosco>,
    zona: TimeZone,
    formato24h: Boolean,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Si sales, se borrarán y el dueño tendrá que registrarlas a mano con un ajuste en el " +
                "panel. Anótalas antes de continuar:",
            style = MaterialTheme.typography.bodyMedium,
        )
        for (pendiente in pendientes) {
            Text(
                listOfNotNull(
                    pendiente.nombreCorto ?: "Checada que por ahora no se pudo leer",
                    pendiente.tipo?.texto,
                    pendiente.horaDispositivo?.let { Formatos.fechaYHoraIso(it, zona, formato24h) },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/*
 * Lays out the kiosk screen for an active kiosk, choosing sizes from the space its
 * BoxWithConstraints parent allows. The time and date are recomputed from the caller's `ahora`
 * value in the time zone of the current screen state on every recomposition. Button presses are
 * only forwarded through `onChecar`, `alMostrarQr` and `onSalir`. A long press on the header only
 * calls `onAdmin`, and the caller reacts to it.
 */
/**
 * Contenido del kiosco dentro de las restricciones de tamaño: encabezado con empresa y
 * sucursal, reloj y fecha, estado del envío, botones para checar y aviso sobre la foto.
 */
@Composable
private fun BoxWithConstraintsScope.ContenidoKiosco(
    kiosco: EstadoKiosco.Activo,
    ahora: Long,
    estado: EstadoPantallaKiosco,
    formato24h: Boolean,
    onChecar: (TipoChecada) -> Unit,
    alMostrarQr: () -> Unit,
    onSalir: () -> Unit,
    onAdmin: () -> Unit,
) {
    // Landscape only when width strictly exceeds height, so a square area is treated as portrait;
    // `BotonesChecar` uses this to arrange its buttons.
    val apaisado = maxWidth > maxHeight
    // Judged by the shorter side, so rotation does not change it: 800×1280 dp gives 800 ≥ 600
    // (tablet), while 360×640 dp gives 360 (not tablet).
    val esTableta = minOf(maxWidth, maxHeight) >= 600.dp
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 24.dp, top = 4.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Aligned to the end of the full-width header column, so it sits in the top corner
            // apart from the centered titles.
            BotonSalirDiscreto(onSalir, Modifier.align(Alignment.End))
            // Gesto sobre el encabezado.
            Column(
                modifier = Modifier.pointerInput(Unit) {
                    // The Unit key keeps the gesture detector running across recompositions; only
                    // a long press acts, and it only raises the flag.
                    detectTapGestures(onLongPress = { onAdmin() })
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(kiosco.empresa.nombre, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                // The kiosk name is appended after a middle dot only when present: "Centro" plus
                // "Entrada" shows "Centro · Entrada", and a null name shows just "Centro".
                Text(
                    kiosco.sucursal.nombre + (kiosco.nombre?.let { " · $it" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium,
                )
            }
        }

        val horaKiosco = Formatos.hora(ahora, estado.zona, formato24h)
        Text(
            horaKiosco,
            style = MaterialTheme.typography.displayLarge.let {
                // On tablets the display style is enlarged to 96 sp, keeping the rest of its
                // typography.
                if (esTableta) it.copy(fontSize = 96.sp, lineHeight = 104.sp) else it
            },
            fontWeight = FontWeight.SemiBold,
        )
        // Only the first character is uppercased; the rest of the formatted date is left as it is.
        Text(
            Formatos.fechaLarga(fechaLocal(ahora, estado.zona))
                .replaceFirstChar { it.uppercase() },
            style = if (esTableta) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium,
        )

        EstadoEnvio(estado)

        // A weight of 1 lets the buttons take whatever height remains after the other children and
        // the 16 dp gaps.
        BotonesChecar(apaisado, esTableta, onChecar, Modifier.weight(1f).fillMaxWidth())

        // The width is capped at 640 dp so the notice does not spread into very long lines on wide
        // screens.
        Text(
            "Al checar, la tableta toma una foto y compara tu cara con las fotos de referencia " +
                    "del personal de esta sucursal para saber quién eres. La comparación se hace aquí " +
                    "mismo y la foto no se guarda.",
            modifier = Modifier.widthIn(max = 640.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Shows the kiosk QR through the caller's `alMostrarQr`.
        TextButton(onClick = alMostrarQr) { Text("Ir a inicio") }
    }
}

/*
 * Computes the side length of the kiosk QR code from the available space, and draws the kiosk's
 * connection and pending-upload status with an optional clock warning. The size function depends
 * only on the two dp constants. The status composable reads the kiosk screen state and the warning
 * color from LocalColoresEstado.
 */
/**
 * Tamaño del QR del kiosco. En horizontal se limita a la mitad del ancho y
 * al alto menos la reserva de texto; en vertical, al menor entre el ancho con
 * margen, el 85 % del ancho y la mitad del alto. Nunca baja de 120 dp.
 */
internal fun ladoQrKiosco(anchoDisponible: Dp, altoDisponible: Dp): Dp {
    // Landscape example at 1280×800 dp: 640 − 64 = 576 against 800 − 64 − 96 = 640, so 576.
    // Portrait example at 400×800: 336, 340 and 400, so 336.
    val lado =
        if (anchoDisponible > altoDisponible) {
            minOf(
                anchoDisponible / 2f - MARGEN_QR_KIOSCO * 2f,
                altoDisponible - MARGEN_QR_KIOSCO * 2f - RESERVA_TEXTO_QR,
            )
        } else {
            // The 85 % term beats the margin term only when the width is above about 427 dp. At
            // 600 dp it gives 510 against 536.
            minOf(
                anchoDisponible - MARGEN_QR_KIOSCO * 2,
                anchoDisponible * 0.85f,
                altoDisponible * 0.5f,
            )
        }
    // The 120 dp floor applies even when a small area makes the computed value negative, so the QR
    // can be larger than the space given.
    return lado.coerceAtLeast(120.dp)
}

/**
 * Muestra si el kiosco está en línea, las checadas pendientes de envío y,
 * si aplica, el aviso de hora inconsistente.
 */
@Composable
private fun EstadoEnvio(kiosco: EstadoPantallaKiosco) {
    val estado = LocalColoresEstado.current
    Row(
        modifier =
            Modifier.semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Polite
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (kiosco.enLinea) Icons.Filled.Done else Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint =
                if (kiosco.enLinea) {
                    MaterialTheme.colorScheme.primary
                } else {
                    estado.aviso
                },
        )
        Text(
            text =
                buildString {
                    append(
                        if (kiosco.enLinea) {
                            "En línea"
                        } else {
                            "Sin conexión: las checadas se guardan en la tablet"
                        },
                    )
                    // A count of zero or less leaves out the pending suffix.
                    if (kiosco.porEnviar > 0) {
                        append(" · ${kiosco.porEnviar} por enviar")
                    }
                },
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    // This warning is emitted as a sibling after the Row, so the caller's layout decides where it
    // goes.
    if (kiosco.horaInconsistente) {
        Text(
            text =
                "La hora de la tablet no coincide con la del servidor; " +
                    "las checadas usan la hora oficial.",
            color = estado.aviso,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
