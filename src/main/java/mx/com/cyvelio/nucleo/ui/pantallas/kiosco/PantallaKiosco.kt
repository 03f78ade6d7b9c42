/*
 * Draws the kiosk screen from the model's state flow. While composed, it keeps a clock ticking
 * once per second and sends a heartbeat every 30 s. Content is laid out only when the kiosk state
 * is Activo, with a QR margin chosen by orientation. Check-in, QR and exit actions pass through to
 * contenidoConLimites, and an admin request opens DialogoAdmin through local remembered state.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloKiosco

private val MARGEN_QR_KIOSCO = 32.dp
private val RESERVA_TEXTO_QR = 96.dp

@Composable
fun PantallaKiosco(
    modelo: ModeloKiosco,
    formato24h: Boolean,
    alChecar: (TipoChecada) -> Unit,
    alMostrarQr: () -> Unit,
    alSalir: () -> Unit,
) {
    val estado by modelo.estado.collectAsState()
    // Seeded from modelo.ahoraMs() so the first frame already shows the current time before the
    // clock effect runs.
    val ahora = remember { mutableLongStateOf(modelo.ahoraMs()) }
    var mostrarDialogo by remember { mutableStateOf(false) }

    // Reloj a 1 Hz, alineado al cambio de segundo.
    LaunchedEffect(Unit) {
        // The loop runs until the effect is cancelled, which happens when this composable leaves
        // composition.
        while (true) {
            ahora.longValue = modelo.ahoraMs()
            // Sleeps to the next whole second: at 12_345_678 ms the remainder is 678, so it waits
            // 322 ms.
            delay(1000L - ahora.longValue.mod(1000L))
        }
    }

    // Latido del host cada 30 s.
    LaunchedEffect(Unit) {
        while (true) {
            // The first pulse fires only after 30 s, not at start.
            delay(30_000L)
            modelo.pulso()
        }
    }

    // Sin kiosco activo no hay nada que mostrar.
    val activo = estado.kiosco as? EstadoKiosco.Activo ?: return

    // El margen del QR y su reserva de texto se calculan contra el espacio disponible.
    // El dialogo de admin vive fuera de este contenedor.
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
        // Portrait (width below height) gets a 32 dp margin and a 128 dp text reserve; landscape
        // or square gets 0 dp and 96 dp.
        val margenQr = if (maxWidth < maxHeight) MARGEN_QR_KIOSCO else 0.dp
        contenidoConLimites(
            activo,
            ahora.longValue,
            estado,
            margenQr,
            margenQr + RESERVA_TEXTO_QR,
            formato24h,
            alChecar,
            alMostrarQr,
            alSalir,
            onAdmin = { mostrarDialogo = true },
        )
    }

    // Because of the early return above, the dialog is also hidden whenever the kiosk is not
    // Activo.
    if (mostrarDialogo) {
        DialogoAdmin(
            estado = estado,
            modelo = modelo,
            formato24h = formato24h,
            alCerrar = { mostrarDialogo = false },
        )
    }
}
