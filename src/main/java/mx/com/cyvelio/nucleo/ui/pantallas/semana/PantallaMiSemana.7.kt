/*
 * Shows a modal dialog where the user writes a note to their employer about something wrong in
 * their week. It keeps no state of its own: text, error, sending flag and validity come from
 * EstadoAclaracion, and each edit, send or close is reported back through a callback. The caller
 * must write the new text into aclaracion from alCambiar, or typing will not show, because the
 * field only displays aclaracion.texto.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.ui.modelos.semana.EstadoAclaracion
import mx.com.cyvelio.nucleo.ui.plataforma.DialogoSobreTeclado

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
                        Text(aclaracion.error ?: "${aclaracion.texto.length} de 1000")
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
