/*
 * Renders one day of a person's week as an outlined card. The card stacks a title row with the
 * date and worked time, a schedule line, optional status tags, and one row per clock-in. The same
 * zone and z values feed both the schedule line and every clock-in row, so all times on the card
 * are formatted the same way.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.DiaSemanaYo
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

// Draws one day of the week as a card: its date, its hours, its status tags and its clock-in rows.
@Composable
private fun Dia(yo: DiaSemanaYo, zone: TimeZone, z: Boolean) {
    // Supplies the danger and warning colour pairs used by the Falta, Retardo and Sin salida tags.
    val estado = LocalColoresEstado.current

    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // If TextosSemana.fecha returns null for yo.fecha, the raw yo.fecha string is
                // shown unchanged. Otherwise it is shown in the long date format with its first
                // character uppercased.
                Text(
                    text = TextosSemana.fecha(yo.fecha)
                        ?.let { Formatos.fechaLarga(it) }
                        ?.replaceFirstChar { it.uppercase() }
                        ?: yo.fecha,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Worked time is shown only when it is above zero. At zero or below, the weighted
                // title takes the whole row.
                if (yo.minutosTrabajados > 0) {
                    Text(
                        text = TextosPatron.duracion(yo.minutosTrabajados),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }

            // The start and end are formatted separately with the same zone and z. A day that is
            // not programado never reads inicioProgramado or finProgramado.
            val horario = if (yo.programado) {
                "Horario: ${TextosPatron.hora(yo.inicioProgramado, zone, z)} a " +
                    TextosPatron.hora(yo.finProgramado, zone, z)
            } else {
                "Sin horario programado"
            }
            Text(
                text = horario,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Transparent background and unspecified content colour fall back to the theme's variant colours.
            val etiquetas = buildList {
                // Each flag is checked on its own, so a day can carry several tags, always in this
                // order: Falta, Retardo, Sin salida, Jornada abierta, Extra. For example,
                // minutosRetardo 15 and minutosExtra 30 give two tags, Retardo first.
                if (yo.falta) add(Triple("Falta", estado.peligroFondo, estado.peligro))
                if (yo.minutosRetardo > 0) {
                    add(Triple("Retardo ${TextosPatron.duracion(yo.minutosRetardo)}", estado.avisoFondo, estado.aviso))
                }
                if (yo.sinSalida) add(Triple("Sin salida", estado.avisoFondo, estado.aviso))
                if (yo.jornadaAbierta) add(Triple("Jornada abierta", Color.Transparent, Color.Unspecified))
                if (yo.minutosExtra > 0) {
                    add(Triple("Extra ${TextosPatron.duracion(yo.minutosExtra)}", Color.Transparent, Color.Unspecified))
                }
            }
            // When the list is empty the FlowRow is left out entirely. This avoids adding an empty
            // child, and an extra 8dp gap, to the column.
            if (etiquetas.isNotEmpty()) {
                @OptIn(ExperimentalLayoutApi::class)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each Triple is unpacked as text, background and content colour. The two
                    // sentinel colours are swapped for theme colours by equality checks here, when
                    // the tag is drawn.
                    etiquetas.forEach { (texto, fondo, contenido) ->
                        EtiquetaEstado(
                            texto,
                            if (fondo == Color.Transparent) MaterialTheme.colorScheme.surfaceVariant else fondo,
                            if (contenido == Color.Unspecified) MaterialTheme.colorScheme.onSurfaceVariant else contenido,
                        )
                    }
                }
            }

            // The placeholder appears only when there are no clock-ins and the day is not a falta.
            // A falta day already shows its Falta tag instead.
            if (yo.checadas.isEmpty() && !yo.falta) {
                Text(
                    text = "Sin registros",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // An empty list draws nothing here.
            yo.checadas.forEach { FilaChecada(it, zone, z) }
        }
    }
}
