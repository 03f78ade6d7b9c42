/*
 * Exposes ModeloChecadaKiosco.noSoyYo as a plain () -> Unit callback, calling it once per
 * invocation.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloChecadaKiosco

private class NoSoyYoChecadaKiosco(
    private val receiver: ModeloChecadaKiosco
) : Function0<Unit> {
    override fun invoke() {
        receiver.noSoyYo()
    }
}
