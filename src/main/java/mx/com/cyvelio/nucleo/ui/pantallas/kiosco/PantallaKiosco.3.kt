/*
 * Shows a kiosk QR code that rotates every 30 seconds, with a small countdown bar and an automatic
 * return after 60 seconds. A ticking `ahora` value recomposes the screen at each second boundary.
 * That clock is split into 30‑second buckets: each new bucket, or a change of `kioscoId`, fetches
 * a fresh code from `modelo.qr()`. The code's text is then turned into a matrix and drawn at a
 * side length clamped to the window. Nothing is drawn unless the model's kiosk state is `Activo`.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay
import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.CodigoQr
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloKiosco
import mx.com.cyvelio.nucleo.ui.qr.GeneradorQr

// Pantalla de QR dedicada (cómoda para que el celular lo lea bien). El QR
// rota cada 30 s (clock bucketing) con una barra chica de cuenta regresiva.
private val MARGEN_QR_KIOSCO = 32.dp
/**
 * Subtracted from the window height in the QR side calculation so the bar and text usually fit
 * below the code.
 */
private val RESERVA_TEXTO_QR = 96.dp // barra + explicación por debajo del QR

@Composable
fun PantallaQrKiosco(
    modelo: ModeloKiosco,
    nombreApp: String,
    alVolver: () -> Unit,
) {
    // The screen recomposes whenever the model's state changes, so it can appear or vanish when
    // the kiosk becomes or stops being `Activo`.
    val estadoPantalla by modelo.estado.collectAsState()
    // `ahora` se refresca en cada cambio de segundo del reloj del modelo.
    var ahora by remember { mutableLongStateOf(modelo.ahoraMs()) }
    LaunchedEffect(Unit) {
        while (true) {
            ahora = modelo.ahoraMs()
            // Sleeps only until the next whole second, for example 655 ms when `ahora` is 12_345,
            // so ticks stay aligned to the model's clock instead of drifting.
            delay(1000L - ahora.mod(1000L))
        }
    }
    // Volver al inicio tras 60 s (sin tocar nada): la ruta de vuelta la
    // decide el padre.
    LaunchedEffect(Unit) { delay(60_000L); alVolver() }

    val kiosco30s = 30_000L
    // `Activo` aporta el kioscoId; el resto viene del clock bucket, no del
    // estado.
    val activo = (estadoPantalla.kiosco as? EstadoKiosco.Activo) ?: return
    // Integer window index, for example 95_000 ms gives bucket 3. Effects declared above the early
    // return keep running even when nothing is drawn.
    val bucket = ahora.floorDiv(kiosco30s)
    // Keyed so `modelo.qr()` runs once per window or kiosk change rather than on every one‑second
    // recomposition. A null result falls through to the spinner.
    val qr = remember(bucket, activo.kioscoId) { modelo.qr() }
    // The matrix is rebuilt only when the text changes. An encoding failure becomes null instead
    // of crashing, which shows the spinner.
    val matriz = remember(qr?.texto) { qr?.let { runCatching { GeneradorQr.generar(it.texto) }.getOrNull() } }
    // Milliseconds left in the current window: with `ahora` 95_000, 30_000 + 90_000 − 95_000 =
    // 25_000, so `progreso` is about 0.83.
    val msRestantes = (kiosco30s + bucket * kiosco30s - ahora).coerceIn(0L, kiosco30s)
    val progreso = msRestantes / kiosco30s.toFloat()

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        val ladoQr = ladoQrKiosco(maxWidth, maxHeight * 2)
        // Centrado vertical con overflow seguro: si QR + barra + texto no
        // caben (ventanas pequeñas), todo el bloque hace scroll en vez de
        // cortarse.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(MARGEN_QR_KIOSCO),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Caps the side so the code, reserve and three margins fit the height. On a 600 dp
            // window, the cap is 600 − 96 − 96 = 408 dp. The 120 dp floor can overflow small
            // windows, which the scroll absorbs.
            val ladoReal = minOf(ladoQr, maxHeight - RESERVA_TEXTO_QR - MARGEN_QR_KIOSCO * 3)
                .coerceAtLeast(120.dp)
            if (matriz != null) {
                CodigoQr(
                    matriz = matriz,
                    descripcion = "Código QR del kiosco para checar con la app",
                    modifier = Modifier.size(ladoReal),
                )
            } else {
                // A placeholder of the same size keeps the layout from jumping when the matrix
                // arrives.
                Box(modifier = Modifier.size(ladoReal), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // The bar shrinks from full to empty over each window, and its width never exceeds the
            // QR side.
            LinearProgressIndicator(
                progress = { progreso },
                modifier = Modifier.widthIn(max = ladoReal).fillMaxWidth(),
            )
            Text(
                text = "Escanea este código con la app $nombreApp al checar desde tu teléfono",
                style = MaterialTheme.typography.titleMedium,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                modifier = Modifier.widthIn(max = ladoReal),
            )
            // Calls the same callback as the 60‑second timeout.
            BotonSecundario(
                texto = "Volver",
                onClick = alVolver,
                modifier = Modifier.widthIn(max = 320.dp),
            )
        }
    }
}
