/*
 * A () -> Unit callback that calls terminar on the held ModeloChecadaKiosco each time it runs.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloChecadaKiosco

private class TerminarReconocidoChecadaKiosco(
    private val receiver: ModeloChecadaKiosco
) : Function0<Unit> {
    override fun invoke() {
        receiver.terminar()
    }
}
