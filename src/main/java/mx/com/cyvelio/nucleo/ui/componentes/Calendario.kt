/*
 * Draws a Monday-first month grid for picking a date range, with every selection decision left to
 * the caller through lambdas queried once per date. The month is expanded into a list of dates led
 * by null padding, split into rows of seven, and each cell takes its background, text colour,
 * border, festive dot and spoken description from those lambdas. Taps on allowed days go straight
 * to alTocar, and month changes go to the optional navigation callbacks, so the composable holds
 * no state of its own. A custom layout modifier lets the grid borrow some width when seven
 * minimum-size cells do not fit.
 */
package mx.com.cyvelio.nucleo.ui.componentes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus

import mx.com.cyvelio.nucleo.ui.modelos.ausencias.MarcaDia
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias

// Lado mínimo de cada celda de día (tamaño de toque).
private val LADO_DIA = 48.dp

/**
 * Ancho que la rejilla puede tomar prestado a cada lado cuando no caben siete celdas de [LADO_DIA].
 */
private val MARGEN_PRESTADO = 8.dp

/**
 * Calendario mensual de siete columnas "L M M J V S D" para elegir un rango de días.
 *
 * Cada celda se colorea según [extremo], [seleccionado] y [marca] (días de descanso); los festivos
 * llevan un punto al pie. Los días no [permitido]s aparecen atenuados y no responden al toque.
 */
@Composable
fun CalendarioRango(
    mes: LocalDate,
    hoy: LocalDate,
    seleccionado: (LocalDate) -> Boolean,
    extremo: (LocalDate) -> Boolean,
    permitido: (LocalDate) -> Boolean,
    marca: (LocalDate) -> MarcaDia,
    nombreFestivo: (LocalDate) -> String?,
    alTocar: (LocalDate) -> Unit,
    /** Navegación al mes anterior o siguiente; si es null, el botón correspondiente queda desactivado. */
    alMesAnterior: (() -> Unit)? = null,
    alMesSiguiente: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Status colours are read once here; estado.aviso is shared by the festive dot in the cells
    // and by the legend, so both always match.
    val estado = LocalColoresEstado.current
    // Fondo de los días de descanso: el contorno del tema, atenuado.
    val colorDescanso = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
    // Only the year and month of mes are used, so any day of the target month gives the same grid.
    val primerDia = LocalDate(mes.year, mes.month, 1)
    // Exclusive upper bound for the date sequence below, so 28, 29, 30 and 31-day months all end
    // at the right day without computing the month length.
    val mesSiguiente = primerDia.plus(1, DateTimeUnit.MONTH)
    // isoDayNumber runs from Monday = 1 to Sunday = 7, so a month starting on Wednesday gets 2
    // leading blanks and one starting on Sunday gets 6, matching the Monday-first order of
    // INICIALES.
    val desplazamiento = primerDia.dayOfWeek.isoDayNumber - 1

    // Celdas vacías antes del primer día, para que cada fecha caiga bajo su día de la semana.
    val dias = generateSequence(primerDia) { it.plus(1, DateTimeUnit.DAY) }
        .takeWhile { it < mesSiguiente }.toList().let { List<LocalDate?>(desplazamiento) { null } + it }

    // Outer column: header, then the width-adjusted grid, then the legend, 4 dp apart.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Cabecera: nombre del mes entre los botones de mes anterior y siguiente.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With a null callback the button is disabled and the safe call does nothing, so the
            // caller turns off navigation past a limit just by passing null.
            IconButton(onClick = { alMesAnterior?.invoke() }, enabled = alMesAnterior != null) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = "Mes anterior",
                )
            }
            // El nombre del mes llega en minúscula; se capitaliza la primera letra.
            val mesNombre = TextosAusencias.mesConAnio(primerDia)
                .replaceFirstChar { it.uppercase() }
            // Weight 1 lets the title take all the space between the two fixed-size arrow buttons,
            // and the heading semantics lets screen readers jump to it.
            Text(
                mesNombre,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
            )
            // Same null-means-disabled rule as the previous-month button.
            IconButton(onClick = { alMesSiguiente?.invoke() }, enabled = alMesSiguiente != null) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "Mes siguiente",
                )
            }
        }

        // The weekday labels and the day rows share this modifier, so the borrowed width keeps
        // both on the same column positions.
        Column(Modifier.fillMaxWidth().anchoParaSieteDias(), verticalArrangement = Arrangement.spacedBy(4.dp)) {

            // Each label has weight 1, like each day cell, so labels and days line up column for
            // column.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The index i links each initial to the full name at the same position in
                // NOMBRES_DIA, so both lists must keep the same Monday-to-Sunday order.
                INICIALES.forEachIndexed { i, inicial ->
                    Text(
                        inicial,
                        modifier = Modifier
                            .weight(1f)
                            // El lector de pantalla anuncia el nombre completo del día.
                            .semantics { this.contentDescription = NOMBRES_DIA[i] },
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            // The padded list is cut into weeks; a 31-day month starting on Sunday has 6 + 31 = 37
            // entries, giving five full rows and a last row of 2.
            dias.chunked(7).forEach { semana ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Always seven columns; getOrNull fills the short last week with null, so its
                    // empty boxes still take their width and the days stay aligned.
                    repeat(7) { col ->
                        val fecha = semana.getOrNull(col)
                        // Every column, blank or not, reserves at least LADO_DIA of height so rows
                        // keep an even height.
                        Box(
                            Modifier
                                .weight(1f)
                                .heightIn(min = LADO_DIA),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Null entries are the leading blanks and the missing days of the last
                            // week; they draw nothing and cannot be tapped.
                            if (fecha != null) {
                                // The caller's lambdas are each called once per visible date on
                                // every recomposition, so they should be cheap.
                                val esSel = seleccionado(fecha)
                                val esEx = extremo(fecha)
                                val esPermitido = permitido(fecha)
                                val diaTipo = marca(fecha)
                                val festivo = nombreFestivo(fecha)
                                // Plain equality on LocalDate, so the today border only appears
                                // when hoy falls in the shown month.
                                val esHoy = fecha == hoy

                                // Fondo y color del número según extremo, selección o descanso.
                                val fondo = when {
                                    // The order of the branches sets priority: a range end that is
                                    // also a rest day is drawn in primary, and a selected rest day
                                    // in primaryContainer.
                                    esEx -> MaterialTheme.colorScheme.primary
                                    esSel -> MaterialTheme.colorScheme.primaryContainer
                                    diaTipo == MarcaDia.DESCANSO -> colorDescanso
                                    else -> Color.Transparent
                                }
                                // Follows the same priority as fondo so the number always uses the
                                // "on" colour of its own background.
                                val textoColor = when {
                                    esEx -> MaterialTheme.colorScheme.onPrimary
                                    esSel -> MaterialTheme.colorScheme.onPrimaryContainer
                                    diaTipo == MarcaDia.DESCANSO -> MaterialTheme.colorScheme.onSurfaceVariant
                                    else -> MaterialTheme.colorScheme.onSurface
                                }
                                // The spoken label adds the flags in a fixed order, e.g. a long
                                // date followed by ", hoy, festivo: …, elegido" for a selected
                                // holiday that is today.
                                val descripcion = buildString {
                                    append(Formatos.fechaLarga(fecha))
                                    if (esHoy) append(", hoy")
                                    if (festivo != null) append(", festivo: $festivo")
                                    if (diaTipo == MarcaDia.DESCANSO) append(", día de descanso")
                                    if (esSel) append(", elegido")
                                    if (!esPermitido) append(", no disponible")
                                }

                                // The circle's size follows the column's measured size, so large
                                // text grows the circle instead of clipping the number.
                                Column(
                                    Modifier
                                        // Mínimo de LADO_DIA, pero la celda y su círculo crecen con el tamaño de letra.
                                        .sizeIn(minWidth = LADO_DIA, minHeight = LADO_DIA)
                                        .background(fondo, CircleShape)
                                        // Hoy se marca con un borde fino, salvo si es extremo del rango.
                                        .then(
                                            if (esHoy && !esEx) {
                                                // Range ends already have a solid primary fill,
                                                // which is why the today border is left off them.
                                                Modifier.border(1.dp, MaterialTheme.colorScheme.primary, CircleShape)
                                            } else Modifier,
                                        )
                                        .clickable(enabled = esPermitido) { alTocar(fecha) }
                                        .alpha(if (esPermitido) 1f else 0.38f)
                                        .semantics {
                                            // Announced as a button with a selected state taken
                                            // from seleccionado only; range ends are marked
                                            // through the background colour, not through this
                                            // flag.
                                            role = Role.Button
                                            selected = esSel
                                            this.contentDescription = descripcion
                                        },
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // Negrita para los extremos y para hoy.
                                    Text(
                                        text = fecha.day.toString(),
                                        style = MaterialTheme.typography.bodyLarge,
                                        color = textoColor,
                                        fontWeight = if (esEx || esHoy) FontWeight.Bold else null,
                                    )
                                    // Punto de festivo al pie de la celda; sobre un extremo usa onPrimary
                                    // para verse sobre el fondo primario. Si no hay festivo, un hueco del
                                    // mismo tamaño mantiene la altura.
                                    if (diaTipo == MarcaDia.FESTIVO) {
                                        // The dot depends on marca returning FESTIVO, while the ",
                                        // festivo" text depends on nombreFestivo returning a name,
                                        // so the two come from separate lambdas.
                                        Box(
                                            Modifier
                                                .size(5.dp)
                                                .background(
                                                    if (esEx) MaterialTheme.colorScheme.onPrimary else estado.aviso,
                                                    CircleShape,
                                                ),
                                        )
                                    } else {
                                        // Same 5 dp as the dot, so cells with and without a
                                        // holiday have the same height and the numbers stay level.
                                        Spacer(Modifier.size(5.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Leyenda de las marcas de festivo y descanso.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 8 dp sample in the same colour as the 5 dp dot in the cells.
            Box(Modifier.size(8.dp).background(estado.aviso, CircleShape))
            Text(
                text = "Festivo",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Uses the same colorDescanso as rest-day cell backgrounds.
            Box(Modifier.size(12.dp).background(colorDescanso, CircleShape))
            Text(
                text = "Descanso",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Si el ancho no alcanza para siete celdas de LADO_DIA, mide el contenido hasta MARGEN_PRESTADO más ancho
// a cada lado y lo centra sobre el espacio disponible.
private fun Modifier.anchoParaSieteDias(): Modifier = layout { medible, restricciones ->
    val d = if (restricciones.hasBoundedWidth) {
        (LADO_DIA.roundToPx() * 7 - restricciones.maxWidth).coerceIn(0, MARGEN_PRESTADO.roundToPx() * 2)
    } else 0
    // When d is positive the content is forced to exactly maxWidth + d; e.g. at one pixel per dp,
    // 48 × 7 = 336 and a maxWidth of 330 gives d = 6 and a 336 px grid, while a maxWidth of 300
    // gives 36, clamped to 16, so the grid is 316 px and cells fall below LADO_DIA.
    val placeable = medible.measure(
        if (d == 0) restricciones
        else restricciones.copy(
            minWidth = restricciones.maxWidth + d,
            maxWidth = restricciones.maxWidth + d,
        )
    )
    // Reporting maxWidth rather than the wider measured width keeps the parent's layout unaffected
    // by the borrowed space.
    val ancho = if (d == 0) placeable.width else restricciones.maxWidth
    // Shifting left by half of d spreads the overflow over both sides; for an odd d such as 7,
    // integer division gives 3 px on the left and 4 px on the right.
    layout(ancho, placeable.height) { placeable.place(-d / 2, 0) }
}

/**
 * The two "M" entries are for Tuesday and Wednesday; NOMBRES_DIA tells them apart for screen
 * readers.
 */
private val INICIALES = listOf("L", "M", "M", "J", "V", "S", "D")

// Nombres completos de los días, para la semántica de los encabezados.
private val NOMBRES_DIA = listOf("lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo")
