/*
 * A () -> Unit callback bound to one ModeloKiosco that calls sincronizarAhora on every invocation.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloKiosco

private class SincronizarAhoraKiosco(
    private val receiver: ModeloKiosco
) : Function0<Unit> {
    override fun invoke() {
        receiver.sincronizarAhora()
    }
}
