/*
 * Draws the kiosk's attendance buttons: a muted text button to exit, and a grid of check buttons
 * that report the chosen TipoChecada through a callback. BotonesChecar turns TextosKiosco.BOTONES
 * into a list of rows, lays each row out in a weighted Row inside a Column, and the flags
 * horizontal and grande choose both the grouping and the text size.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.ui.textos.TextosKiosco

/**
 * Botón mínimo para salir: texto sin fondo, grisáceo y con relleno reducido.
 */
@Composable
private fun BotonSalirDiscreto(
    alPulsar: () -> Unit,
    modifier: Modifier,
) {
    // The content color is onSurfaceVariant at 60% alpha, and the 12 by 4 dp padding replaces the
    // default padding, so the button stays small and faint.
    TextButton(
        onClick = alPulsar,
        modifier = modifier,
        colors =
            ButtonDefaults.textButtonColors(
                contentColor =
                    MaterialTheme.colorScheme.onSurfaceVariant
                        .copy(alpha = 0.6f),
            ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Text(text = TextosKiosco.BOTON_SALIR_GRANDE)
    }
}

/**
 * Botones de checada. Entrada y salida usan el color principal; el resto, el tonal.
 */
@Composable
private fun BotonesChecar(
    horizontal: Boolean,
    grande: Boolean,
    alChecar: (TipoChecada) -> Unit,
    modifier: Modifier,
) {
    // En horizontal (sin vista grande) todos los botones van en una sola fila;
    // en otro caso, un botón por fila.
    val filas =
        when {
            // For example, if BOTONES held four types, horizontal without grande gives one row of
            // four; any other combination gives four rows of one.
            horizontal && !grande -> listOf(TextosKiosco.BOTONES)
            else -> TextosKiosco.BOTONES.map { listOf(it) }
        }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (fila in filas) {
            // Giving every Row weight 1 splits the Column's height equally among the rows, after
            // the 16 dp gaps, so the caller's modifier must bound that height.
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (checada in fila) {
                    // Weight 1 splits the row width equally. fillMaxHeight takes the row's share,
                    // and the 96 dp minimum keeps a floor when that share is smaller.
                    Button(
                        onClick = { alChecar(checada) },
                        modifier =
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .heightIn(min = 96.dp),
                        shape = MaterialTheme.shapes.large,
                        colors =
                            if (checada == TipoChecada.ENTRADA || checada == TipoChecada.SALIDA) {
                                // Entry and exit use the primary filled colors; every other type
                                // uses the tonal colors.
                                ButtonDefaults.buttonColors()
                            } else {
                                ButtonDefaults.filledTonalButtonColors()
                            },
                    ) {
                        Text(
                            text = TextosKiosco.boton(checada),
                            style =
                                if (grande) {
                                    // Large view uses displaySmall; otherwise headlineSmall.
                                    MaterialTheme.typography.displaySmall
                                } else {
                                    MaterialTheme.typography.headlineSmall
                                },
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
