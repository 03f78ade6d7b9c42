/*
 * Shows pending legal documents one at a time for acceptance: the first of the list is rendered
 * with a header, a scrollable body and a pinned bottom panel. `tituloDocumento` turns the type key
 * into the heading, and any unknown key falls back to "Documento". Scroll position feeds
 * `alFinal`, which gates the accept button. The model's state supplies the error text and the
 * signing flag, and the buttons call `aceptar` or `posponer` with the displayed document.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.TextoMarkdown
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.ModeloDocumentos

/** Título en español llano por tipo. */
fun tituloDocumento(tipo: String): String = when (tipo) {
    "consentimiento_biometrico" -> "Consentimiento para comparar tu cara"
    "aviso_privacidad" -> "Aviso de privacidad"
    "convenio_registro" -> "Convenio de registro de asistencia"
    else -> "Documento"
}

/**
 * Aceptación de UN documento por pasada: muestra el primero pendiente con
 * su título, versión y texto. El botón de aceptar se habilita solo al
 * llegar al final.
 */
@Composable
fun PantallaDocumentos(
    modelo: ModeloDocumentos,
    documentos: List<DocumentoLegal>,
) {
    // An empty list renders nothing. Only the first element is ever displayed, so the list order
    // decides which document comes next.
    val doc = documentos.firstOrNull() ?: return
    // Collecting the model's state makes the panel recompose whenever the error or the `aceptando`
    // flag changes.
    val estado by modelo.estado.collectAsState()
    // Desplazamiento × documento: cada documento entra por su BORDE
    // SUPERIOR, no al tope acumulado del documento anterior.
    val desplazamiento = rememberScrollState()
    // Keyed on `doc.id`, the effect reruns only when a different document comes first, resetting
    // the shared scroll state to the top. Recompositions for the same document keep the reader's
    // position.
    LaunchedEffect(doc.id) { desplazamiento.scrollTo(0) }
    // "Leer hasta el final": el aviso aparece SOLO si falta scroll real
    // por bajar. Si el contenido cabe completo, no hay nada que avisar.
    val alFinal by remember {
        derivedStateOf {
            // A `maxValue` of 0 means the text fits without scrolling, so it counts as read.
            // Otherwise a 24-pixel tolerance applies: with `maxValue` 1000, a value of 976 already
            // counts as the end. `derivedStateOf` recomposes readers only when this boolean flips,
            // not on every scroll pixel.
            desplazamiento.maxValue == 0 || desplazamiento.value >= desplazamiento.maxValue - 24
        }
    }

    // `safeDrawingPadding` keeps content clear of system bars and cutouts, and `TopCenter` centres
    // the readable-width column on wide screens.
    Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.TopCenter) {
        // fillMaxSize + scroll: el contenido se desplaza, la zona de
        // abajo no se mueve.
        Column(
            Modifier.anchoLegible().fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        Column(
            Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TituloPantalla(tituloDocumento(doc.tipo))
            // The count includes the document on screen: a size of 1 reads "falta 1", and a size
            // of 3 reads "faltan 3".
            Text(
                "Versión ${doc.version} · ${
                    if (documentos.size == 1) "falta 1" else "faltan ${documentos.size}"
                } por aceptar",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        HorizontalDivider()

        // `weight(1f)` gives the scroll area all the height left between the header and the bottom
        // panel. Only this area scrolls, so the panel stays fixed.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier
                    .verticalScroll(desplazamiento)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                TextoMarkdown(doc.contenidoMd)
                // The closing note depends on the type, because only the biometric consent offers
                // a postpone option.
                Text(
                    // Le dice al empleado qué pasa si no acepta.
                    if (doc.tipo == "consentimiento_biometrico")
                        "Al aceptar, este teléfono firma el consentimiento con su " +
                            "llave segura. Si no estás de acuerdo, toca «Ahora no» " +
                            "y habla con tu patrón: puedes usar la app, pero sin " +
                            "aceptarlo no podrás checar con el teléfono."
                    else
                        "Al aceptar, este teléfono firma el documento con su llave " +
                            "segura. Si no estás de acuerdo, habla con tu empleador: " +
                            "sin aceptarlo no podrás checar desde la app.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

              Surface(tonalElevation = 3.dp) {
            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Any error held by the model is shown above the buttons while it remains in
                // state.
                estado.error?.let { Aviso(it, TipoAviso.ERROR, anunciar = true) }
                if (!alFinal) {
                    Text(
                        "Lee el documento hasta el final para poder aceptarlo.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The button is enabled only once the end has been reached and no acceptance is in
                // progress. While signing, the label changes and further taps are blocked.
                BotonGrande(
                    if (estado.aceptando) "Firmando…" else "He leído y acepto",
                    { modelo.aceptar(doc) },
                    habilitado = alFinal && !estado.aceptando,
                )
                // Postponing is offered only for the biometric consent, and it is disabled during
                // an acceptance so both actions cannot run together.
                if (doc.tipo == "consentimiento_biometrico") {
                    BotonTexto("Ahora no", { modelo.posponer(doc) }, habilitado = !estado.aceptando)
                }
            }
        }

        }
    }
}
