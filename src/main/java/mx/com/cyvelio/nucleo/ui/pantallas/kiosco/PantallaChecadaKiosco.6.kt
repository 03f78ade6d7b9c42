/*
 * Lays out a colored kiosk check-in panel inside a caller's column: an optional two-line header,
 * an optional title, an optional instruction, then a white action button with an optional progress
 * bar beneath it. Every text block is skipped entirely when its argument is null, so callers can
 * show any subset. The single flag enModoGrande switches every text style, and the button height,
 * between a large and a compact size. The progress bar reads its value from an Animatable the
 * caller owns and drives, and BotonBlanco draws the button.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.Pair

/**
 * Part of the kiosk check-in screen: the colored header and text blocks,
 * a white button, and the progress indicator that sits under them.
 */
@Composable
private fun ColumnScope.PantallaColor(
    encabezado: Pair<String, String>?,
    titulo: String?,
    instruccion: String?,
    enModoGrande: Boolean,
    typography: Typography,
    textoBoton: String,
    onClickBoton: () -> Unit,
    colorBoton: Color,
    mostrarProgreso: Boolean,
    progreso: Animatable<Float, *>
) {
    // The pair's first string is drawn as a headline and its second as much larger display text,
    // so the second reads as the main value; in compact mode both drop to their small styles.
    if (encabezado != null) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = encabezado.first,
                color = Color.White,
                style = if (enModoGrande) {
                    typography.headlineLarge
                } else {
                    typography.headlineSmall
                },
                textAlign = TextAlign.Center
            )
            Text(
                text = encabezado.second,
                color = Color.White,
                style = if (enModoGrande) {
                    typography.displayLarge
                } else {
                    typography.displaySmall
                },
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    // The order matters here: clip comes before background so the 18% black backdrop follows the
    // rounded shape, and padding comes after it so the 20dp inset stays inside the shaded area.
    if (titulo != null) {
        Text(
            text = titulo,
            color = Color.White,
            style = if (enModoGrande) {
                typography.headlineSmall
            } else {
                typography.titleLarge
            },
            textAlign = TextAlign.Center,
            modifier = Modifier
                .widthIn(max = 900.dp)
                .clip(MaterialTheme.shapes.large)
                .background(Color.Black.copy(alpha = 0.18f))
                .padding(20.dp)
        )
    }
    // Drawn at 85% white so it reads as secondary to the title; unlike the header and title, no
    // center alignment is set.
    if (instruccion != null) {
        Text(
            text = instruccion,
            color = Color.White.copy(alpha = 0.85f),
            style = if (enModoGrande) {
                typography.titleMedium
            } else {
                typography.bodyMedium
            }
        )
    }

    // The same 900dp cap as the title, combined with fillMaxWidth, makes the button and bar
    // stretch to the available width but never wider than the title box, with 16dp between them.
    Column(
        modifier = Modifier
            .widthIn(max = 900.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        BotonBlanco(
            texto = textoBoton,
            alPulsar = onClickBoton,
            colorTexto = colorBoton,
            grande = enModoGrande
        )

        if (mostrarProgreso) {
            // The lambda is remembered per Animatable, so a new progreso gets a new reader;
            // passing a lambda lets the indicator read progreso.value when it draws, rather than
            // this function reading it on every animation frame.
            val animado = remember(progreso) { { progreso.value } }
            LinearProgressIndicator(
                progress = animado,
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                trackColor = Color.White.copy(alpha = 0.30f)
            )
        }
    }
}

/**
 * Renders a full-width white button whose text takes colorTexto, normally the panel's color;
 * grande defaults to false for the compact size.
 */
@Composable
private fun BotonBlanco(
    texto: String,
    alPulsar: () -> Unit,
    colorTexto: Color,
    grande: Boolean = false
) {
    // heightIn sets only a minimum of 88dp in large mode or 64dp otherwise, so the button can
    // still grow taller if its text wraps.
    Button(
        onClick = alPulsar,
        shape = MaterialTheme.shapes.large,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = colorTexto
        ),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (grande) 88.dp else 64.dp)
    ) {
        Text(
            text = texto,
            style = if (grande) {
                MaterialTheme.typography.headlineSmall
            } else {
                MaterialTheme.typography.titleLarge
            },
            fontWeight = FontWeight.SemiBold
        )
    }
}
