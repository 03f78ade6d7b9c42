/*
 * Refreshes the model at once, then every minute, until its coroutine is cancelled.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import kotlinx.coroutines.delay
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloHoy

/** Recarga el tablero cada minuto. */
internal suspend fun cicloHoy(modelo: ModeloHoy) {
    while (true) {
        modelo.actualizar()
        delay(ModeloHoy.INTERVALO_MS)
    }
}
