/*
 * Renders one attendance entry of the week screen as a row, with the entry type and an optional
 * adjustment note on the left and the formatted time on the right, both struck through when the
 * entry is voided. TextosPatron builds all labels from the given zone and 12/24-hour flag.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.ChecadaDiaYo
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

// Draws one attendance row for a day: its type, its time, and any note about an adjustment.
@Composable
private fun FilaChecada(
    yo: ChecadaDiaYo,
    zone: TimeZone,
    formato24h: Boolean,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 32.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the column all width the time text leaves, pushing the time to the
        // right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = TextosPatron.tipoChecada(yo.tipo),
                style = MaterialTheme.typography.bodyLarge,
                textDecoration = if (yo.anulada) TextDecoration.LineThrough else null,
            )
            val orig = yo.original
            // Order decides the note: a voided entry shows only the voided text, and original is
            // checked before ajusteId, so an edited entry shows its previous value instead of
            // "added", e.g. "Antes: <type> <time> · ajuste aceptado".
            val detalle = when {
                yo.anulada -> "Anulada por un ajuste"
                orig != null -> {
                    "Antes: ${TextosPatron.tipoChecada(orig.tipo)} " +
                        "${TextosPatron.hora(orig.hora, zone, formato24h)}" +
                        if (yo.sinAceptacion) " · aplicado sin tu aceptación" else " · ajuste aceptado"
                }
                yo.ajusteId != null ->
                    if (yo.sinAceptacion) "Agregada sin tu aceptación" else "Agregada por un ajuste"
                else -> null
            }
            // An entry with no voiding, original or ajusteId gets no second line.
            if (detalle != null) {
                Text(
                    text = detalle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The time uses the same strike-through rule as the type, so both parts of a voided entry
        // look cancelled.
        Text(
            text = TextosPatron.hora(yo.hora, zone, formato24h),
            style = MaterialTheme.typography.titleMedium,
            textDecoration = if (yo.anulada) TextDecoration.LineThrough else null,
        )
    }
}
