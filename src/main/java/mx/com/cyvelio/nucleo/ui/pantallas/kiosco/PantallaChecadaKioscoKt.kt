/*
 * Shows a captured JPEG photo on its own, or next to a stored one with a caption under each.
 * FotosPersona picks the layout based on whether the stored bytes are null. FotoConEtiqueta draws
 * each captioned photo by stacking FotoCircular above a text label.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Gap between the registered photo and the current photo in the two-photo row. It is not used when
 * only the capture is shown.
 */
private val ESPACIO_FOTOS = 24.dp

@Composable
private fun FotosPersona(
    captura: ByteArray, registrada: ByteArray?, lado: Dp, borde: Color,
    colorTexto: Color
) {
    // Sin foto registrada queda la foto capturada sola; si hay, se muestran ambas
    // —la guardada y la de ahora—. El Box con animateContentSize anima el cambio de
    // tamaño al sumarse la registrada. El Column interno hace que cada etiqueta vaya
    // bajo su propia foto.
    Box(
        modifier = Modifier.animateContentSize(),
        contentAlignment = Alignment.Center
    ) {
        if (registrada == null) {
            FotoCircular(captura, lado, borde)
        } else {
            // Bottom alignment lines up the bottoms of the two columns instead of their tops,
            // because the two photos differ in size.
            Row(
                horizontalArrangement = Arrangement.spacedBy(ESPACIO_FOTOS),
                verticalAlignment = Alignment.Bottom
            ) {
                FotoConEtiqueta(registrada, lado, borde, "Tu foto registrada", colorTexto)
                // The current capture is drawn at 40% of the side, so a side of 200.dp gives 80.dp
                // and the registered photo stays the larger one.
                FotoConEtiqueta(captura, lado * 0.4f, borde, "Ahora", colorTexto)
            }
        }
    }
}

@Composable
private fun FotoConEtiqueta(
    jpeg: ByteArray, lado: Dp, borde: Color, etiqueta: String,
    colorTexto: Color
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        FotoCircular(jpeg, lado, borde)
        Text(
            text = etiqueta,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = colorTexto,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}
