/*
 * Turns the checking model's Wi-Fi retry into a no-argument callback for screen events.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import mx.com.cyvelio.nucleo.ui.modelos.ModeloChecada

private class ReintentarWifiAccion(private val modelo: ModeloChecada) : () -> Unit {
    override fun invoke() {
        modelo.reintentarWifi()
    }
}
