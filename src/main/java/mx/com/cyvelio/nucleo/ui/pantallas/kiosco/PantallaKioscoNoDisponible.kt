/*
 * Shown while the kiosk's saved session can't be read yet (at start, or after a failed read). The
 * root model retries the read by itself, so the screen only waits.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import mx.com.cyvelio.nucleo.ui.componentes.Cargando

/** El kiosco todavía no puede leer su configuración; se reintenta solo. */
@Composable
fun PantallaKioscoNoDisponible() {
    Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
        Cargando("Abriendo el kiosco…")
    }
}
