/*
 * Wraps a ModeloKiosco in a no-argument callback that calls cancelarBorrado each time it is
 * invoked.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloKiosco

private class CancelarBorradoKiosco(
    private val receiver: ModeloKiosco
) : Function0<Unit> {
    override fun invoke() {
        receiver.cancelarBorrado()
    }
}
