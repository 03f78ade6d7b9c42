/*
 * Turns the checking model's QR scan into a no-argument callback for screen events.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import mx.com.cyvelio.nucleo.ui.modelos.ModeloChecada

private class EscanearQrAccion(private val modelo: ModeloChecada) : () -> Unit {
    override fun invoke() {
        modelo.escanearQr()
    }
}
