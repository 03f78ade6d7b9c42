/*
 * Renders one week's totals from a SemanaYo as a grid of figures followed by optional one-line
 * notes. Values from yo.totales become value, label and color triples, which are split into rows
 * of Cifra cells, two or three per row depending on the effective width. Each note below the grid
 * appears only when its minute count is positive. Warning colors are read from LocalColoresEstado.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import mx.com.cyvelio.nucleo.api.SemanaYo
import mx.com.cyvelio.nucleo.ui.componentes.Cifra
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron

// Totales de la semana: tiempo trabajado, extra, días, retardos, faltas,
// salidas faltantes y las notas de comida, máximo legal y extra doble/triple.
@Composable
private fun Totales(
    yo: SemanaYo,
) {
    val t = yo.totales
    val estado = LocalColoresEstado.current

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each triple holds the shown value, its label and the value color. Retardos and
        // sinSalidas use estado.aviso, and faltas uses estado.peligro, only when the count is
        // above zero; otherwise Color.Unspecified is passed. The singular label is used only for
        // exactly 1, so a count of 0 reads as plural.
        val cifras = listOf(
            Triple(TextosPatron.duracion(t.minutosTrabajados), "Trabajadas", Color.Unspecified),
            Triple(TextosPatron.duracion(t.minutosExtra), "Extra", Color.Unspecified),
            Triple("${t.diasTrabajados}", "Días trabajados", Color.Unspecified),
            Triple("${t.retardos}", if (t.retardos == 1) "Retardo" else "Retardos",
                if (t.retardos > 0) estado.aviso else Color.Unspecified),
            Triple("${t.faltas}", if (t.faltas == 1) "Falta" else "Faltas",
                if (t.faltas > 0) estado.peligro else Color.Unspecified),
            Triple("${t.sinSalidas}", "Sin salida",
                if (t.sinSalidas > 0) estado.aviso else Color.Unspecified),
        )

        // `BoxWithConstraints` aporta el ancho disponible para decidir columnas.
        // Se divide entre la escala de fuente del sistema: con texto grande las
        // celdas crecen, así que sólo hay 3 columnas con 300dp efectivos; si no, 2.
        BoxWithConstraints {
            // For example, 360dp at fontScale 1.0 stays 360dp and gives 3 columns, while the same
            // width at fontScale 1.3 is about 277dp and gives 2.
            val anchoEfectivo = maxWidth / LocalDensity.current.fontScale
            val columnas = if (anchoEfectivo >= 300.dp) 3 else 2
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Six figures fill two rows of 3 or three rows of 2.
                cifras.chunked(columnas).forEach { fila ->
                    Row(
                        modifier = Modifier.height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for ((valor, etiqueta, color) in fila) {
                            // The row's IntrinsicSize.Min height, combined with fillMaxHeight,
                            // makes every cell in a row as tall as the tallest one, and weight(1f)
                            // splits the width evenly.
                            Cifra(valor, etiqueta, Modifier.weight(1f).fillMaxHeight(), colorValor = color)
                        }
                    }
                }
            }
        }
        // The meal note is omitted when the count is zero or negative.
        if (t.minutosComida > 0) {
            Text(
                text = "Comida: " + TextosPatron.duracion(t.minutosComida),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (t.minutosSobreMaximo > 0) {
            Text(
                text = "La semana pasó del máximo legal por " +
                    TextosPatron.duracion(t.minutosSobreMaximo) + ".",
                color = estado.aviso,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Both amounts are shown when either is positive, so one of them may read as a zero
        // duration. The pending-limits suffix is added only when reglasPorConfirmar is true.
        if (t.minutosDobles > 0 || t.minutosTriples > 0) {
            Text(
                text = "Extra dobles: " + TextosPatron.duracion(t.minutosDobles) +
                    " · triples: " + TextosPatron.duracion(t.minutosTriples) +
                    if (t.reglasPorConfirmar) " (topes por confirmar)" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
