/*
 * Turns the held ModeloChecadaKiosco into a () -> Unit callback, and each call forwards to
 * terminar.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloChecadaKiosco

private class TerminarSinCamaraChecadaKiosco(
    private val receiver: ModeloChecadaKiosco
) : Function0<Unit> {
    override fun invoke() {
        receiver.terminar()
    }
}
