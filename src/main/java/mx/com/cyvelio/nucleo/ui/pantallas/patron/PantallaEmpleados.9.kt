/*
 * Renders a person's invitation screen from the state that ModeloInvitacion publishes. While that
 * state is loading it shows only a loading placeholder. Otherwise it shows either the QR card,
 * with its expiry and share and copy actions, or an error notice with a retry action. The share,
 * copy and new-invitation actions report back through a callback that sets mensajeCopia, which the
 * screen then shows as a highlighted info notice. Generating a new invitation first goes through a
 * confirmation dialog drawn over the content, and alListo leaves the screen from either branch.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.Cargando
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoNegocio
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloInvitacion
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

// Invitation screen: shows a loading state, the generated QR invitation with its share and copy
// actions, or an error with a retry action, plus a dialog that confirms generating a new invitation.
@Composable
fun PantallaInvitacion(
    modelo: ModeloInvitacion,
    nombre: String,
    negocio: EstadoNegocio,
    formato24h: Boolean,
    alListo: () -> Unit,
    alFotoReferencia: (() -> Unit)? = null,
) {
    // collectAsState recomposes this screen every time modelo.estado emits, so each branch below
    // always reflects the latest state.
    val estado by modelo.estado.collectAsState()
    // This flag controls the new-invitation confirmation dialog at the end. It is remembered so
    // that it survives recompositions.
    var dialogoFotoVisible by remember { mutableStateOf(false) }
    // While this is null, no feedback notice is shown. The share, copy and new-invitation
    // callbacks fill it with their result message.
    var mensajeCopia by remember { mutableStateOf<String?>(null) }
    val portapapeles = LocalClipboardManager.current
    val enlaces = LocalUriHandler.current

    // The early return also skips the dialog block at the end, so no dialog is drawn while
    // loading, even if the flag is set.
    if (estado.cargando) {
        Cargando("Generando la invitación…")
        return
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier.anchoLegible().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TituloPantalla("Invitación de $nombre")
            val generada = estado.invitacion
            val qr = estado.qr
            // The QR is shown only when both the invitation and its QR are present. If either is
            // null, the error branch runs, even when estado.error is also null.
            if (generada != null && qr != null) {
                val texto = TextosPatron.instruccionesQr(nombre)
                Text(
                    text = texto,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    tarjetaQr(qr, nombre)
                }
                // The expiry is formatted in the business's time zone, in 24-hour time only when
                // formato24h is true.
                val vence = Formatos.fechaYHoraIso(generada.expiraEn, negocio.zonaEmpresa, formato24h)
                // A period is added only if the formatted date does not already end in one. For
                // example, a time ending in "p.m." gets nothing extra, which avoids a doubled
                // period.
                Text(
                    text = "Es de un solo uso y vence el $vence${if (vence.endsWith('.')) "" else "."}",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                mensajeCopia?.let { Aviso(it, TipoAviso.INFO, destacado = true) }

                // The click lambda is remembered and keyed on enlaces and generada, so it is
                // rebuilt only when the URI handler or the invitation changes.
                BotonGrande(
                    "Compartir por WhatsApp",
                    onClick = remember(enlaces, generada) {
                        { compartirPorWhatsApp(enlaces, generada) { mensajeCopia = it } }
                    },
                    icono = Icons.Filled.Share,
                )
                BotonSecundario(
                    "Copiar enlace",
                    onClick = remember(portapapeles, generada) {
                        { copiarEnlace(portapapeles, generada) { mensajeCopia = it } }
                    },
                )

                // The reference-photo warning and its button appear only when the caller passes
                // alFotoReferencia.
                if (alFotoReferencia != null) {
                    Aviso(
                        "Sin su foto de referencia no podrá checar con su teléfono ni en el kiosco: la app compara su cara con esa foto.",
                        TipoAviso.INFO,
                    )
                    BotonSecundario("Tomar su foto de referencia", alFotoReferencia)
                }

                // This button only opens the confirmation dialog. The new invitation is requested
                // from the dialog's confirm button.
                BotonTexto(
                    "Generar una nueva invitación",
                    onClick = remember { { dialogoFotoVisible = true } },
                )
                BotonTexto("Listo", onClick = alListo)
            } else {
                // The fallback text covers a failed state that has no message of its own. The
                // retry action hands the model to reintentarInvitacion.
                Aviso(
                    texto = estado.error ?: "No se pudo generar la invitación.",
                    tipo = TipoAviso.ERROR,
                    destacado = true,
                    accion = {
                        TextButton(onClick = { reintentarInvitacion(modelo) }) { textoReintentar() }
                    },
                )
                BotonTexto("Volver", onClick = alListo)
            }
        }
    }

    if (dialogoFotoVisible) {
        // Dismissing the dialog, with back or a tap outside, only hides it. The confirm button
        // gives accionNuevaInvitacion a setter for this dialog's visibility and one for the
        // feedback message, so that call decides whether the dialog closes and what notice
        // appears.
        AlertDialog(
            onDismissRequest = remember { { dialogoFotoVisible = false } },
            title = { textoTituloDialogo() },
            text = { textoCuerpoDialogo() },
            confirmButton = {
                TextButton(onClick = { accionNuevaInvitacion(modelo, { dialogoFotoVisible = it }) { mensajeCopia = it } }) {
                    textoConfirmarNueva()
                }
            },
            dismissButton = {
                TextButton(onClick = { dialogoFotoVisible = false }) { textoCancelar() }
            },
        )
    }
}
