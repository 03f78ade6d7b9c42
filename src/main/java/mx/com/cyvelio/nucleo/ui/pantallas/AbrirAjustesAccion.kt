/*
 * Turns the platform call that opens the app's settings into a no-argument callback for screen
 * events.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi

private class AbrirAjustesAccion(private val plataforma: PlataformaUi) : () -> Unit {
    override fun invoke() {
        plataforma.abrirAjustesDeLaApp()
    }
}
