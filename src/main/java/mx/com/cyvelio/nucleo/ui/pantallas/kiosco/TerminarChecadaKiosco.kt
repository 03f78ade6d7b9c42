/*
 * Adapts a ModeloChecadaKiosco into a no-argument callback whose every invocation calls terminar
 * on it.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloChecadaKiosco

private class TerminarChecadaKiosco(
    private val receiver: ModeloChecadaKiosco
) : Function0<Unit> {
    override fun invoke() {
        receiver.terminar()
    }
}
