/*
 * Computes the side length of the kiosk QR code from the available space, and draws the kiosk's
 * connection and pending-upload status with an optional clock warning. The size function depends
 * only on the two dp constants. The status composable reads the kiosk screen state and the warning
 * color from LocalColoresEstado.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.EstadoPantallaKiosco
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado

/**
 * Margen alrededor del QR del kiosco.
 */
internal val MARGEN_QR_KIOSCO = 32.dp

/**
 * Reserva de altura para el bloque de texto bajo el QR.
 */
internal val RESERVA_TEXTO_QR = 96.dp

/**
 * Tamaño del QR del kiosco. En horizontal se limita a la mitad del ancho y
 * al alto menos la reserva de texto; en vertical, al menor entre el ancho con
 * margen, el 85 % del ancho y la mitad del alto. Nunca baja de 120 dp.
 */
internal fun ladoQrKiosco(anchoDisponible: Dp, altoDisponible: Dp): Dp {
    // Landscape example at 1280×800 dp: 640 − 64 = 576 against 800 − 64 − 96 = 640, so 576.
    // Portrait example at 400×800: 336, 340 and 400, so 336.
    val lado =
        if (anchoDisponible > altoDisponible) {
            minOf(
                anchoDisponible / 2f - MARGEN_QR_KIOSCO * 2f,
                altoDisponible - MARGEN_QR_KIOSCO * 2f - RESERVA_TEXTO_QR,
            )
        } else {
            // The 85 % term beats the margin term only when the width is above about 427 dp. At
            // 600 dp it gives 510 against 536.
            minOf(
                anchoDisponible - MARGEN_QR_KIOSCO * 2,
                anchoDisponible * 0.85f,
                altoDisponible * 0.5f,
            )
        }
    // The 120 dp floor applies even when a small area makes the computed value negative, so the QR
    // can be larger than the space given.
    return lado.coerceAtLeast(120.dp)
}

/**
 * Muestra si el kiosco está en línea, las checadas pendientes de envío y,
 * si aplica, el aviso de hora inconsistente.
 */
@Composable
private fun EstadoEnvio(kiosco: EstadoPantallaKiosco) {
    val estado = LocalColoresEstado.current
    Row(
        modifier =
            Modifier.semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Polite
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (kiosco.enLinea) Icons.Filled.Done else Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint =
                if (kiosco.enLinea) {
                    MaterialTheme.colorScheme.primary
                } else {
                    estado.aviso
                },
        )
        Text(
            text =
                buildString {
                    append(
                        if (kiosco.enLinea) {
                            "En línea"
                        } else {
                            "Sin conexión: las checadas se guardan en la tablet"
                        },
                    )
                    // A count of zero or less leaves out the pending suffix.
                    if (kiosco.porEnviar > 0) {
                        append(" · ${kiosco.porEnviar} por enviar")
                    }
                },
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    // This warning is emitted as a sibling after the Row, so the caller's layout decides where it
    // goes.
    if (kiosco.horaInconsistente) {
        Text(
            text =
                "La hora de la tablet no coincide con la del servidor; " +
                    "las checadas usan la hora oficial.",
            color = estado.aviso,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
