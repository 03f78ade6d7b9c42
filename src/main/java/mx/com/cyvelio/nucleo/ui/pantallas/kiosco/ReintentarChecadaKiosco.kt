/*
 * Wraps a ModeloChecadaKiosco as a no-argument callback that calls intentarDeNuevo every time it
 * is invoked.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloChecadaKiosco

private class ReintentarChecadaKiosco(
    private val receiver: ModeloChecadaKiosco
) : Function0<Unit> {
    override fun invoke() {
        receiver.intentarDeNuevo()
    }
}
