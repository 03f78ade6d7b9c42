/*
 * Draws one full-width row with a checkbox, a bold title and a longer description, used to mark
 * that an employee checks in only at the kiosk. The caller owns the checked state. The row reports
 * taps through alCambiar, and habilitada switches off the row and the box together.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The row only redraws as checked when the caller passes a new marcada from alCambiar, so a caller
 * that ignores the callback leaves the box stuck.
 */
@Composable
private fun CasillaSoloKiosco(
    marcada: Boolean,
    alCambiar: (Boolean) -> Unit,
    habilitada: Boolean,
) {
    // La fila entera es el control: toda ella responde al toque y
    // lee como una sola opción al modo lector de pantalla.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = marcada,
                role = Role.Checkbox,
                enabled = habilitada,
                onValueChange = alCambiar,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Enabled mirrors the row so the box greys out exactly when taps stop working.
        Checkbox(
            checked = marcada,
            onCheckedChange = null,   // el gesto lo captura la fila, no la caja
            enabled = habilitada,
        )
        // Weight 1f gives the text whatever width remains after the box and 8dp gap, so long
        // descriptions wrap.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Checa solo en el kiosco",
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // The muted onSurfaceVariant colour keeps this explanation visually secondary to the
            // title.
            Text(
                text = "No tiene celular: checa en la tablet de su sucursal, " +
                    "que reconoce su cara. No recibe invitación a la app.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
