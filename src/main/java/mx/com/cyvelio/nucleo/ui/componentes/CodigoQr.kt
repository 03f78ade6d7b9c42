/*
 * Draws a MatrizQr as black squares on white, with the four-module quiet zone the QR standard asks
 * for, in a square that takes the width it is given.
 */
package mx.com.cyvelio.nucleo.ui.componentes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import mx.com.cyvelio.nucleo.ui.qr.MatrizQr

/** Dibuja el QR [matriz]; [descripcion] es lo que anuncia el lector de pantalla. */
@Composable
fun CodigoQr(matriz: MatrizQr, descripcion: String, modifier: Modifier = Modifier) {
    Canvas(modifier.aspectRatio(1f).background(Color.White), contentDescription = descripcion) {
        // Cuatro módulos de margen en blanco por lado.
        val modulo = size.minDimension / (matriz.tamano + 8)
        for (y in 0 until matriz.tamano) for (x in 0 until matriz.tamano) {
            if (matriz.oscuro(x, y)) drawRect(Color.Black, Offset((x + 4) * modulo, (y + 4) * modulo), Size(modulo, modulo))
        }
    }
}
