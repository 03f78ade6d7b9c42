/*
 * Lays out a kiosk check-in screen from three composable slots (photos, header and the rest),
 * picking either a side-by-side row or a single stacked column based on a flag. Both layouts use
 * the caller's spacing between items and center them vertically.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Margen exterior del layout de checada. */
private val MARGEN_CHECADA = 32.dp

/** Separación entre columnas cuando hay dos columnas. */
private val ESPACIO_COLUMNAS = 48.dp

/** Acomoda las fotos junto al encabezado y el resto, en dos columnas o en una sola. */
@Composable
private fun ConFotos(
    dosColumnas: Boolean,
    fotos: @Composable () -> Unit,
    espacio: androidx.compose.ui.unit.Dp,
    encabezado: @Composable ColumnScope.() -> Unit,
    resto: @Composable ColumnScope.() -> Unit,
) {
    if (dosColumnas) {
        // Dos columnas: [fotos] | [encabezado · resto].
        Row(
            Modifier.fillMaxSize().padding(MARGEN_CHECADA),
            horizontalArrangement = Arrangement.spacedBy(ESPACIO_COLUMNAS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both halves get weight 1f, so they split the width left after the 32dp padding and
            // 48dp gap equally: on a 1000dp screen, 1000 − 64 − 48 = 888, giving 444dp each.
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                fotos()
            }
            // Only this column scrolls, so the photos stay in place while a tall header or rest
            // scrolls. When the content fits, the items are centered vertically.
            Column(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(espacio, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The header and rest run in this Column's scope, so they can use column-only
                // modifiers.
                encabezado()
                resto()
            }
        }
    } else {
        // Una columna: encabezado, fotos y resto apilados.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(MARGEN_CHECADA),
            verticalArrangement = Arrangement.spacedBy(espacio, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header comes before the photos here, unlike the two-column layout, where the
            // photos stand alone on the left.
            encabezado()
            fotos()
            resto()
        }
    }
}
