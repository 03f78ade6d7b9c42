/*
 * Binds a ModeloKiosco to a no-argument callback, and each invocation calls comprobarAhora on it.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloKiosco

private class ComprobarAhoraKiosco(
    private val receiver: ModeloKiosco
) : Function0<Unit> {
    override fun invoke() {
        receiver.comprobarAhora()
    }
}
