/*
 * Builds pieces of the employer's employee screen: actions for an invitation (open it in WhatsApp,
 * copy its link, generate a new one), a QR view of the invitation, and option blocks for the
 * reference photo and for kiosk-only employees. The actions share one nullable message state,
 * where null hides the feedback and a string shows it to the user. Each composable block only
 * renders. Any change it triggers is handed back through the lambdas it receives.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.patron.Empleado
import mx.com.cyvelio.nucleo.patron.Invitacion
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.CodigoQr
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloInvitacion
import mx.com.cyvelio.nucleo.ui.qr.MatrizQr
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

// --- Acciones de la invitación: enviar, copiar, nueva -------------------

private fun abrirWhatsapp(
    handler: UriHandler,
    invitacion: Invitacion,
    mensaje: MutableState<String?>
) {
    // openUri can throw when the device cannot handle the link. The catch turns that into a
    // message instead of a crash, and a success clears any earlier message.
    try {
        handler.openUri(invitacion.urlWhatsapp)
        mensaje.value = null
    } catch (e: Exception) {
        // El celular no pudo abrir WhatsApp: toca mandarla por otro medio.
        mensaje.value = "No se pudo abrir WhatsApp. Copia el enlace y mándalo por otro medio."
    }
}

/**
 * Copies the link as plain text and always sets the confirmation, since this path has no failure
 * branch.
 */
private fun copiarEnlace(
    clipboard: ClipboardManager,
    invitacion: Invitacion,
    mensaje: MutableState<String?>
) {
    clipboard.setText(AnnotatedString(invitacion.enlace))
    mensaje.value = "Enlace copiado."
}

/**
 * Resets the showing flag and the feedback before asking the model for a new invitation, so
 * neither is left over from the previous one.
 */
private fun generarNuevaInvitacion(
    invitacion: ModeloInvitacion,
    mostrando: MutableState<Boolean>,
    mensaje: MutableState<String?>
) {
    mostrando.value = false
    mensaje.value = null
    invitacion.generarNueva()
}

/**
 * Thin accessors over the states. Reading .value inside composition makes the caller recompose
 * when the value changes.
 */
private fun getMensajeInvitacion(state: MutableState<String?>): String? = state.value
private fun getFlagInvitacion(state: MutableState<Boolean>): Boolean = state.value
private fun setFlagInvitacion(state: MutableState<Boolean>, value: Boolean) { state.value = value }
@Composable
private fun ColumnScope.QrInvitacion(
    qr: MatrizQr,
    nombre: String
) {
    // Capped at 320 dp but filling narrower widths, plus 8 dp of padding. The description names
    // the employee for screen readers.
    CodigoQr(
        matriz = qr,
        contentDescription = "Código QR de la invitación de $nombre",
        modifier = Modifier
            .widthIn(max = 320.dp)
            .fillMaxWidth()
            .padding(8.dp)
    )
}

/**
 * Opción "foto de referencia": tomarla si falta, repetirla si la app no pudo
 * usar la anterior, cambiarla si ya quedó.
 */
@Composable
private fun OpcionFotoReferencia(
    empleado: Empleado,
    alAbrir: () -> Unit
) {
    // Three cases, all calling alAbrir. With no photo, a warning and a primary button are shown. A
    // photo with problema set also gets a warning and a primary button. A usable photo only gets a
    // secondary button.
    when (val foto = empleado.fotoReferencia) {
        null -> {
            Aviso(
                mensaje = "Sin su foto de referencia no podrá checar con su teléfono ni en el kiosco: " +
                    "la app compara su cara con esa foto.",
                tipo = TipoAviso.ADVERTENCIA
            )
            BotonGrande("Tomar su foto de referencia", onClick = alAbrir)
        }
        else -> {
            if (foto.problema) {
                Aviso(
                    mensaje = "La app no pudo usar su foto de referencia. Toma otra: solo su cara, " +
                        "de frente y con buena luz.",
                    tipo = TipoAviso.ADVERTENCIA
                )
                BotonGrande("Tomar otra foto de referencia", onClick = alAbrir)
            } else {
                BotonSecundario("Cambiar su foto de referencia", onClick = alAbrir)
            }
        }
    }
}

/**
 * Opciones para quien checa solo en el kiosco. Esa opción solo se quita desde
 * el panel web.
 */
@Composable
private fun OpcionesSoloKiosco(
    empleado: Empleado,
    telefonoActivo: Boolean?,
    alDarDeBaja: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Checa solo en el kiosco de su sucursal: la tableta reconoce su cara, " +
                "así que no necesita la app.",
            style = MaterialTheme.typography.bodyLarge
        )
        // One warning per string returned. An empty list shows none, and telefonoActivo is passed
        // through even when null.
        for (aviso in TextosPatron.avisosSoloKiosco(empleado, telefonoActivo)) {
            Aviso(mensaje = aviso, tipo = TipoAviso.ADVERTENCIA)
        }
        Text(
            "Para invitarlo a la app, quita la opción «Checa solo en el kiosco» " +
                "en el panel web.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Marked destructive, and the removal itself is left to alDarDeBaja.
        BotonTexto(
            texto = "Dar de baja",
            onClick = alDarDeBaja,
            destructivo = true
        )
    }
}
