/*
 * Shows the worker's check-in flow by reading the current step from ModeloChecada and drawing the
 * matching screen. Every button passes a method reference back to the model. The model changes
 * `paso`, and the screen redraws with the new step. Contenido, Encabezado, Dato and Alternativas
 * give every step the same layout and screen-reader grouping. `alTerminar` is the only way out of
 * the flow. PasoConsentimiento and PasoBloqueada are public, and PasoBloqueada takes `enKiosco`,
 * so both can be shown outside this screen.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.Cargando
import mx.com.cyvelio.nucleo.ui.componentes.TextoMarkdown
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.VistaPruebaVida
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.ModeloChecada
import mx.com.cyvelio.nucleo.ui.modelos.PasoChecada
import mx.com.cyvelio.nucleo.ui.modelos.SegundoFactor
import mx.com.cyvelio.nucleo.ui.plataforma.Permiso
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.Textos
import mx.com.cyvelio.nucleo.ui.textos.TextosRostro
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar

/**
 * Flujo de checada en pantalla completa: muestra el [PasoChecada] actual del
 * modelo, desde el consentimiento y la prueba de vida hasta la confirmación.
 */
@Composable
fun PantallaChecada(
    modelo: ModeloChecada,
    plataforma: PlataformaUi,
    alTerminar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState turns the model's step stream into Compose state, so each new step recomposes
    // the `when` below. Step changes come only from the model's methods, never from this screen.
    val paso by modelo.paso.collectAsState()
    // TopCenter keeps short steps, such as a single loading message, pinned to the top instead of
    // floating mid-screen.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Binding the step to `e` lets the `is` branches smart-cast and read each step's own
        // fields, such as attempts, reason or result.
        when (val e = paso) {
            PasoChecada.Preparando -> Cargando("Preparando…")
            is PasoChecada.Consentimiento -> PasoConsentimiento(
                p = e, alAceptar = modelo::aceptarConsentimiento, alRechazar = modelo::rechazarConsentimiento,
            )
            is PasoChecada.SegundoFactorRequerido -> PasoSegundoFactor(modelo, e, plataforma)
            // The liveness view gets the model's own processor, so captured frames reach the model
            // without passing through callbacks here.
            PasoChecada.PruebaVida -> VistaPruebaVida(modelo.procesadorVida, plataforma)
            PasoChecada.SinCamara -> PasoSinCamara(modelo, plataforma, alTerminar)
            PasoChecada.Comparando -> Cargando("Comparando con tu foto de referencia…")
            is PasoChecada.NoCoincide -> PasoNoCoincide(e, modelo::intentarDeNuevo, alTerminar)
            is PasoChecada.Bloqueada -> PasoBloqueada(e, modelo.contexto.zona, plataforma.formato24h(),
                enKiosco = false, alTerminar = alTerminar)
            PasoChecada.Enviando -> Cargando("Registrando tu checada…")
            is PasoChecada.Terminada -> Confirmacion(e.resultado, modelo.contexto.zona,
                plataforma.formato24h(), alTerminar)
            is PasoChecada.Error -> Contenido {
                // `anunciar = true` makes the failure announced, and the only action offered is
                // leaving the flow, with no retry.
                Aviso(e.mensaje, TipoAviso.ERROR, titulo = "No se pudo checar", anunciar = true)
                BotonGrande("Volver", alPulsar = alTerminar)
            }
        }
    }
}

/** Contenedor común: ancho legible, scroll, columna con espaciado generoso. */
@Composable
private fun Contenido(contenido: @Composable () -> Unit) {
    // Padding is applied after verticalScroll, so it sits inside the scrolling area and scrolls
    // with the content instead of staying fixed at the edges.
    Column(
        Modifier
            .anchoLegible()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) { contenido() }
}

/**
 * Segundo factor (Wi-Fi o QR del kiosco de la sucursal): revisión de la Wi-Fi,
 * escáner del QR o las opciones para comprobar la sucursal.
 */
@Composable
private fun PasoSegundoFactor(
    modelo: ModeloChecada,
    p: PasoChecada.SegundoFactorRequerido,
    plataforma: PlataformaUi,
) {
    // Falls back to generic wording when the context has no branch, so every message below still
    // reads as a sentence.
    val sucursal = modelo.contexto.sucursal?.nombre ?: "tu sucursal"
    // The checks run in order: if both `leyendoWifi` and `escaneando` are true, the Wi-Fi spinner
    // wins and the scanner is not shown.
    when {
        p.leyendoWifi -> Cargando("Revisando la red Wi-Fi…")
        p.escaneando -> {
            // When QR is the only accepted factor, leaving the scanner goes on without the second
            // factor. For any other factor it only cancels the scan and returns to the options
            // list.
            val salida = if (p.factor == SegundoFactor.QR) modelo::continuarSinSegundoFactor else modelo::cancelarQr
            Escaner(
                plataforma = plataforma,
                titulo = "Escanea el QR del kiosco de $sucursal",
                alLeer = modelo::qrLeido,
                alFallar = modelo::errorDeCamaraQr,
                alCancelar = salida,
                textoCancelar = if (p.factor == SegundoFactor.QR) "Continuar sin el QR" else "Cancelar",
                ayuda = "El código está en la pantalla de la tablet de la sucursal y cambia cada 30 segundos.",
            )
        }
        else -> Contenido {
            // The `else` branch covers any factor that is neither WIFI nor QR alone, and its text
            // offers both ways to prove presence.
            val texto = when (p.factor) {
                SegundoFactor.WIFI -> "$sucursal pide que estés conectado a su red Wi-Fi para checar."
                SegundoFactor.QR -> "$sucursal pide escanear el código QR de su kiosco para checar."
                else -> "$sucursal pide estar conectado a su red Wi-Fi o escanear el QR de su kiosco."
            }
            Aviso(texto, TipoAviso.INFO, titulo = "Comprobación de la sucursal")
            // `sinWifi` and `p.aviso` are announced warnings. They show on top of the base
            // explanation without replacing it.
            if (p.sinWifi) Aviso(
                "No encontramos una red Wi-Fi conectada. Conéctate a la red de la " +
                    "sucursal y vuelve a intentar.",
                TipoAviso.ADVERTENCIA,
                anunciar = true,
            )
            p.aviso?.let { Aviso(it, TipoAviso.ADVERTENCIA, anunciar = true) }
            // Which buttons appear depends on the factor's `aceptaQr` and `aceptaWifi` flags.
            // `remember(modelo)` reuses the same function reference on each recomposition while
            // the model instance stays the same.
            if (p.factor.aceptaQr) BotonGrande(
                "Escanear QR del kiosco",
                alPulsar = remember(modelo) { modelo::escanearQr },
            )
            if (p.factor.aceptaWifi) BotonSecundario(
                "Ya me conecté, revisar Wi-Fi",
                alPulsar = remember(modelo) { modelo::reintentarWifi },
            )
            // The bypass is shown for every factor; its label tells the worker the check-in will
            // be flagged for review.
            BotonTexto(
                "Checar sin esta comprobación (quedará para revisión)",
                alPulsar = remember(modelo) { modelo::continuarSinSegundoFactor },
            )
        }
    }
}

/**
 * Sin permiso de cámara: permite pedir el permiso de nuevo, abrir Ajustes o
 * consultar las alternativas.
 */
@Composable
private fun PasoSinCamara(modelo: ModeloChecada, plataforma: PlataformaUi, alTerminar: () -> Unit) {
    // The permission request is set up at the top of the composable, outside the content lambda.
    // The user's answer goes to `permisoCamaraRespondido`, which decides the next step.
    val solicitar = plataforma.permisos.recordarSolicitud(alTerminar = modelo::permisoCamaraRespondido)
    Contenido {
        Aviso(
            "Para comparar tu cara con tu foto de referencia necesitamos la cámara. Sin " +
                "ella no se puede checar con el teléfono.",
            TipoAviso.ADVERTENCIA, titulo = "Sin permiso de cámara",
        )
        // The lambda is remembered per `solicitar` and asks only for CAMARA. It is rebuilt only if
        // the platform hands back a new launcher.
        BotonGrande("Permitir cámara", alPulsar = remember(solicitar) { { solicitar(listOf(Permiso.CAMARA)) } })
        BotonSecundario("Abrir Ajustes", alPulsar = remember(plataforma) { plataforma::abrirAjustesDeLaApp })
        // The phone list of alternatives is used here, not the kiosk one.
        Alternativas(TextosRostro.ALTERNATIVAS)
        BotonTexto("Volver", alPulsar = alTerminar)
    }
}

/** Consentimiento que se pide antes de la primera checada con comparación de cara. */
@Composable
fun PasoConsentimiento(
    p: PasoChecada.Consentimiento,
    alAceptar: () -> Unit,
    alRechazar: () -> Unit,
) {
    Contenido {
        Text(
            "Consentimiento para comparar tu cara",
            style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            "Antes de tu primera checada con la comparación de tu cara, lee y decide si aceptas.",
            style = MaterialTheme.typography.bodyLarge,
        )
        // The consent text comes from the step's document as Markdown, so its wording is set by
        // the data, not by this screen.
        TextoMarkdown(p.documento.contenidoMd)
        p.error?.let { Aviso(it, TipoAviso.ERROR, anunciar = true) }
        // While `aceptando` is true, the label changes to "Firmando…" and both buttons are
        // disabled. This stops a second accept or a reject while the signature is in progress.
        BotonGrande(
            texto = if (p.aceptando) "Firmando…" else "Acepto",
            alPulsar = alAceptar, habilitado = !p.aceptando,
        )
        BotonTexto("No acepto", alPulsar = alRechazar, habilitado = !p.aceptando)
    }
}

/** No coincidió: muestra los intentos y permite reintentar o cancelar. */
@Composable
private fun PasoNoCoincide(p: PasoChecada.NoCoincide, alReintentar: () -> Unit, alTerminar: () -> Unit) {
    // Status colours come from the theme local. This step uses the `aviso` tone, while a blocked
    // check-in uses `peligro`.
    val estado = LocalColoresEstado.current
    Contenido {
        Encabezado(Icons.Filled.Warning, estado.aviso, texto = "No coincide")
        // `capturaInvalida` separates a frame where no usable face was seen from a real mismatch
        // with the reference photo.
        Aviso(
            texto = if (p.capturaInvalida)
                "No pudimos ver bien tu cara. Intenta de nuevo con buena luz y de frente."
            else
                "No coincide con tu foto registrada. Intenta de nuevo con buena luz y de frente.",
            tipo = TipoAviso.ADVERTENCIA,
            anunciar = true,
        )
        // The attempt counter is built from the current attempt and the allowed maximum, for
        // example 2 of 3.
        Text(
            TextosRostro.intentos(p.intento, p.maximo),
            style = MaterialTheme.typography.bodyLarge,
        )
        BotonGrande("Intentar de nuevo", alPulsar = alReintentar)
        BotonTexto("Cancelar", alPulsar = alTerminar)
    }
}

/** Bloqueada: muestra el motivo del bloqueo y las alternativas. */
@Composable
fun PasoBloqueada(
    p: PasoChecada.Bloqueada,
    zona: TimeZone,
    formato24h: Boolean,
    enKiosco: Boolean = false,
    alTerminar: () -> Unit,
) {
    val estado = LocalColoresEstado.current
    // `bloqueo` builds both the heading and the explanation from the reason, the optional end time
    // in milliseconds, the detail, the time zone and the clock format. `enKiosco` is passed too,
    // so the wording can differ on the kiosk.
    val (titulo, explicacion) =
        TextosRostro.bloqueo(p.motivo, p.hastaMs, p.detalle, zona, formato24h, enKiosco)
    Contenido {
        Encabezado(Icons.Filled.Warning, estado.peligro, texto = titulo)
        Aviso(explicacion, TipoAviso.ERROR, anunciar = true)
        // En kiosco se muestran las alternativas propias del kiosco.
        Alternativas(if (enKiosco) TextosRostro.ALTERNATIVAS_KIOSCO else TextosRostro.ALTERNATIVAS)
        // Only the button label depends on `enKiosco`; either way it calls `alTerminar`.
        BotonGrande(if (enKiosco) "Listo" else "Volver", alPulsar = alTerminar)
    }
}

/**
 * Shows a heading and a bulleted list of options. Merging descendants makes a screen reader read
 * the heading and every option as one item.
 */
@Composable
private fun Alternativas(opciones: List<String>) {
    Column(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) { },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Qué puedes hacer", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        opciones.forEach { Text("• $it", style = MaterialTheme.typography.bodyLarge) }
    }
}

/** Confirmación final: registrada, guardada en el teléfono o rechazada. Botón Listo. */
@Composable
private fun Confirmacion(
    r: ResultadoChecar,
    zona: TimeZone,
    formato24h: Boolean,
    alTerminar: () -> Unit,
) {
    val estado = LocalColoresEstado.current
    Contenido {
        when (r) {
            is ResultadoChecar.Registrada -> {
                // The heading text comes from the check-in type of the registered result.
                Encabezado(Icons.Filled.CheckCircle, estado.exito, texto = Textos.registrada(r.tipo))
                Dato("Hora oficial", Formatos.fechaYHoraIso(r.horaOficial, zona, formato24h))
                Dato("Folio", "${r.folio}")
                // Only the first 8 characters of the hash are shown; a shorter hash is shown
                // whole.
                Dato("Código de verificación", r.hashCorto.take(8))
                // Informational flags are left out of the warning. For example, with flags [x, y]
                // where only x is informational, the warning lists just y, and with no visible
                // flags the warning is not shown.
                val visibles = r.banderas.filter { it !in Textos.BANDERAS_INFORMATIVAS }
                if (visibles.isNotEmpty()) Aviso(
                    visibles.joinToString("\n") { "• ${Textos.bandera(it)}" },
                    TipoAviso.ADVERTENCIA,
                    titulo = "Quedó registrada; tu empleador la revisará",
                )
                // Primera checada con este teléfono: se le avisa al trabajador.
                if ("dispositivo_nuevo" in r.banderas) {
                    // This check reads the unfiltered `r.banderas`, so the note appears even if
                    // `dispositivo_nuevo` is one of the informational flags filtered out above.
                    Aviso(
                        "Es tu primera checada con este teléfono; tu empleador la verá en sus alertas.",
                        TipoAviso.INFO,
                    )
                }
            }
            is ResultadoChecar.Guardada -> {
                // A check-in saved on the phone uses the theme's primary colour, not a status
                // colour, to set it apart from both success and failure.
                Encabezado(Icons.Filled.Info, MaterialTheme.colorScheme.primary, texto = Textos.guardada(r.tipo))
                Aviso(r.mensaje, TipoAviso.INFO, anunciar = true)
                // The phone's own time is shown, because the official time only exists once the
                // server receives the check-in.
                Dato("Hora del teléfono", Formatos.fechaYHoraIso(r.horaDispositivo, zona, formato24h))
                Text(
                    "La hora oficial y el folio se asignan cuando llegue al servidor. Puedes verla en Mis registros.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            is ResultadoChecar.Rechazada -> {
                Encabezado(Icons.Filled.Warning, estado.peligro, texto = "No se registró")
                // The rejection text is built from the result's code and detail together.
                Aviso(Textos.rechazo(r.codigo, r.detalle), TipoAviso.ERROR, anunciar = true)
            }
        }
        // Every result type ends with the same Listo button, placed outside the `when`.
        BotonGrande("Listo", alPulsar = alTerminar)
    }
}

/**
 * The polite live region makes screen readers announce the heading when it appears. The icon has
 * no description because the text next to it carries the meaning.
 */
@Composable
private fun Encabezado(icono: ImageVector, color: Color, texto: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 24.dp)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icono, contentDescription = null, modifier = Modifier.size(96.dp), tint = color)
        Text(
            texto, style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
    }
}

/** Dato etiquetado: la etiqueta y el valor se leen juntos en lectores de pantalla. */
@Composable
private fun Dato(etiqueta: String, valor: String) {
    Column(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) { },
        verticalArrangement = Arrangement.Top,
    ) {
        // The label uses the muted colour and a smaller style, so the value below stands out.
        Text(etiqueta, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(valor, style = MaterialTheme.typography.titleLarge)
    }
}
