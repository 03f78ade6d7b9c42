/*
 * Renders the help and privacy screen from the state that ModeloAyuda exposes, and swaps it for a
 * full-screen reader when the user picks an accepted legal document. PantallaAyuda collects
 * modelo.estado and keeps two pieces of local UI state: the selected document and whether the
 * sign-out confirmation is showing. Picking a document sets the local state, and the next
 * composition returns early with only the reader; closing the reader clears it again. Showing the
 * photo, hiding it and signing out go back to the model through verMiFoto, ocultarMiFoto and
 * cerrarSesion. Seccion and Parrafo give every block the same card and text style.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp


import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.cripto.NivelSeguridad
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.Subtitulo
import mx.com.cyvelio.nucleo.ui.componentes.TextoMarkdown
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.MiFoto
import mx.com.cyvelio.nucleo.ui.modelos.ModeloAyuda
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.plataforma.decodificarImagen
import mx.com.cyvelio.nucleo.ui.textos.TextosEliminacion
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/**
 * Ayuda + privacidad + información. Incluye el documento legal inline (sin abrir
 * el navegador) y el cierre de sesión.
 */
@Composable
fun PantallaAyuda(modelo: ModeloAyuda, plataforma: PlataformaUi, modifier: Modifier = Modifier) {
    // collectAsState recomposes the screen on every new emission, and every field read below
    // (documentos, miFoto, cerrando, pendientes, dispositivoId, nivelLlave) comes from this one
    // snapshot.
    val estado by modelo.estado.collectAsState()
    // This is held in the composition rather than the model, so it survives recomposition but is
    // lost if this composable leaves the composition, which closes the reader.
    var documentoLegal: DocumentoLegal? by remember { mutableStateOf(null) }
    // Only opens the confirmation; nothing is signed out until the dialog's confirm button is
    // tapped.
    var mostrarDialogo by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current

    // While a document is selected, this branch is the whole screen and the help layout below is
    // never composed.
    documentoLegal?.let { legal ->
        // Pantalla completa del contenido legal; el botón Cerrar regresa a la ayuda.
        Box(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                modifier = Modifier.anchoLegible()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The heading and the button label that opened this reader both come from
                // tituloDocumento, so they stay in step.
                TituloPantalla(tituloDocumento(legal.tipo))
                Text(
                    "Versión ${legal.version}, aceptada desde este teléfono.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextoMarkdown(legal.contenidoMd)
                // Clearing the selection makes the next recomposition fall through to the normal
                // help layout.
                BotonSecundario("Cerrar", alPulsar = { documentoLegal = null })
            }
        }
        // The early return also skips the AlertDialog at the end, so the confirmation cannot
        // appear over the reader even if mostrarDialogo is still true. It shows again once the
        // reader closes.
        return
    }

    // Only this outer Box receives the caller's modifier. It centres the anchoLegible column
    // horizontally when the screen is wider than that column.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
    Column(
        modifier = Modifier.anchoLegible()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        TituloPantalla("Ayuda y privacidad")

        Seccion("Cómo checar") {
            Parrafo("1. Inicia sesión con el celular de tu cuenta (número de 10 dígitos).")
            Parrafo("2. Toca la foto para ver el resumen de tu día.")
            Parrafo("3. Para checar entrada, toca el botón verde; para salida, el café. Confirma en la ventana con tu 🫵.")
            Parrafo("4. Si tu turno tiene geocerca, acércate al punto señalado antes de tocar el botón.")
            Parrafo("5. Algunas checadas se revisan antes de guardarse: avisamos cuando tu patrón las revisa.")
        }

        Seccion("Sin internet") {
            Parrafo("Si aparece el aviso de desconexión, guarda el link del PWA en la pantalla de inicio de tu celular.")
            Parrafo("Las checadas hechas sin conexión se guardan en este teléfono (con el horario exacto) y se envían solas en cuanto vuelves a tener red.")
            Parrafo("Mientras una checada siga guardada sin enviar, en el inicio aparecerá un recordatorio con el número de pendientes. No tienes que cerrar sesión para que se envíe: en cuanto hay internet, se manda sola. Cerrar sesión sin enviarlas las descarta y deja de intentar enviarlas.")
        }

        Seccion("Si algo sale mal") {
            Parrafo("Revisa tu conexión a internet.")
            Parrafo("Si no puedes identificarte con el 🫵, reinicia la app.")
            Parrafo("Si la app pide activar permisos, tócalos en el mensaje: ubicación para validar el punto de checada y cámara para la foto de evidencia.")
            Parrafo("Si tienes una incidencia de la empresa, revísala en \"Hoy\".")
        }

        Seccion("Tu privacidad") {
            Parrafo("• Tu empleador es el responsable de tus datos; consulta su aviso de privacidad abajo.")
            Parrafo("• La ubicación se toma solo al abrir la app y al checar. Nunca te rastreamos.")
            Parrafo("• Con tu consentimiento, este teléfono compara tu cara con la foto de referencia que subió tu patrón. La comparación se hace aquí mismo: solo se guarda un vector numérico cifrado, nunca la foto de referencia.")
            Parrafo("• La foto de cada checada es evidencia; se borra después del plazo que fije tu empleador (de 90 días a 12 meses), salvo las de checadas en revisión.")
            // Method references hand the model's handlers down, so MiFotoDeReferencia only ever
            // sees callbacks and the current MiFoto value.
            MiFotoDeReferencia(estado.miFoto, modelo::verMiFoto, modelo::ocultarMiFoto)
            Parrafo("• Cada checada queda firmada por este teléfono y encadenada para que nadie pueda alterarla.")
            // An empty list shows a single placeholder. Otherwise there is one button per
            // document, in the order the model provides them.
            if (estado.documentos.isEmpty()) {
                Parrafo("Los documentos que aceptes desde este teléfono aparecerán aquí.")
            }
            // The title is lowercased so it reads as part of the sentence that starts with "Ver".
            estado.documentos.forEach { doc ->
                // Abre el documento aceptado en pantalla completa.
                BotonTexto(
                    "Ver ${tituloDocumento(doc.tipo).lowercase()}",
                    alPulsar = { documentoLegal = doc },
                )
            }
        }

        Seccion("Este teléfono") {
            Parrafo("${plataforma.nombreApp}, versión ${plataforma.versionApp}")
            // take(8) shows at most the first eight characters, and a shorter id is shown whole. A
            // null id hides the line entirely.
            estado.dispositivoId?.let { Parrafo("Dispositivo: ${it.take(8)}") }
            // A null level hides the line. Otherwise textoNivel turns the enum into a readable
            // label.
            estado.nivelLlave?.let { nivel -> Parrafo("Llave de firma: ${nivel.textoNivel()}") }
        }

        Seccion(TextosEliminacion.tituloDejarDeUsar(plataforma.nombreApp)) {
            Parrafo(TextosEliminacion.explicacionDejarDeUsar(plataforma.nombreApp))
            Parrafo("Tus registros de jornada son de tu empleador y debe " +
                "conservarlos el plazo que marca la ley. Para consultarlos, " +
                "corregirlos o pedir que se borren tus datos, pídeselo a tu " +
                "empleador.")
            BotonTexto("Qué pasa con tus datos",
                alPulsar = { runCatching {
                    uriHandler.openUri("https://empresa.example/eliminar-cuenta#empleados") } })
            // While cerrando is true, the label changes and the button is disabled, so a second
            // sign-out cannot start from here.
            val textoDejarDeUsar = if (estado.cerrando) "Cerrando sesión…"
                               else TextosEliminacion.tituloDejarDeUsar(plataforma.nombreApp)
            BotonSecundario(textoDejarDeUsar, alPulsar = { mostrarDialogo = true },
                habilitado = !estado.cerrando)
        }
    }
    } // Box de contencion a ancho legible

    // The warning is appended only when pendientes > 0. With 1 it uses the singular "intentará",
    // and with 3 it uses "intentarán", with TextosSemana.cantidad choosing "checada" or
    // "checadas". On confirm, the dialog is dismissed before modelo.cerrarSesion() runs.
    if (mostrarDialogo) AlertDialog(
        onDismissRequest = { mostrarDialogo = false },
        title = { Text(TextosEliminacion.tituloConfirmarDejarDeUsar(plataforma.nombreApp)) },
        text = { Text(
            "Para volver a checar desde este teléfono necesitarás una nueva " +
            "invitación de tu empleador." +
            if (estado.pendientes > 0)
                " Tienes ${TextosSemana.cantidad(estado.pendientes, "checada", "checadas")} sin enviar: se " +
                "${if (estado.pendientes == 1) "intentará" else "intentarán"} enviar antes de " +
                "cerrar. Si no hay internet, se quedarán guardadas aquí y solo se " +
                "enviarán si TÚ vuelves a activar este teléfono. Si otra persona lo " +
                "activa, ya no se enviarán. Mejor conéctate a internet antes de " +
                "cerrar sesión." else "") },
        confirmButton = {
            TextButton(onClick = { mostrarDialogo = false; modelo.cerrarSesion() }) {
                Text("Cerrar sesión")
            }
        },
        dismissButton = { TextButton(onClick = { mostrarDialogo = false }) { Text("Cancelar") } },
    )
}

/**
 * La sección "Privacidad": ver u ocultar la foto de referencia del trabajador en
 * este teléfono.
 */
@Composable
private fun MiFotoDeReferencia(foto: MiFoto, alVer: () -> Unit, alOcultar: () -> Unit) {
    // The when covers every MiFoto state. Oculta offers the view button, Cargando, SinFoto and
    // Error show text only, and Lista shows the image with a hide button.
    when (foto) {
        MiFoto.Oculta -> BotonTexto("Ver mi foto de referencia", alPulsar = alVer)
        MiFoto.Cargando -> Parrafo("Descargando tu foto de referencia…")
        MiFoto.SinFoto -> Parrafo("Tu patrón aún no registra tu foto de referencia; pídele que la suba en tu ficha.")
        is MiFoto.Error -> Parrafo(foto.mensaje)
        is MiFoto.Lista -> {
            // Decodifica solo cuando cambian los bytes de la foto.
            val bitmap = remember(foto.jpeg) { decodificarImagen(foto.jpeg) }
            // If decodificarImagen returns null, a fallback message replaces the image. The hide
            // button below is still shown, so the user can always leave the Lista state.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = "Tu foto de referencia",
                    modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Parrafo("No se pudo mostrar la foto.")
            }
            BotonTexto("Ocultar mi foto", alPulsar = alOcultar)
        }
    }
}

/**
 * Maps each key-protection level to a short label for the "Este teléfono" section. Because the
 * when has no else branch, adding a value to NivelSeguridad fails to compile until it gets a label
 * here.
 */
private fun NivelSeguridad.textoNivel(): String = when (this) {
    NivelSeguridad.STRONGBOX -> "chip de seguridad (StrongBox)"
    NivelSeguridad.TEE -> "zona segura del procesador"
    NivelSeguridad.SECURE_ENCLAVE -> "Secure Enclave"
    NivelSeguridad.SOFTWARE -> "software"
    NivelSeguridad.DESCONOCIDO -> "desconocido"
}

/**
 * Wraps a titled block in an outlined card. The subtitle is drawn first, then the caller's
 * content, with 8.dp between children.
 */
@Composable
private fun Seccion(titulo: String, contenido: @Composable () -> Unit) {
    // Borde fino en vez de sombra.
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Subtitulo(titulo)
            contenido()
        }
    }
}

/**
 * Declared internal rather than private, so other screens in the same module can reuse the same
 * body text style.
 */
@Composable
internal fun Parrafo(texto: String) =
    Text(texto, style = MaterialTheme.typography.bodyLarge)
