/*
 * Turns each kiosk state into a Boolean, true when it is not SinConfigurar, and passes it on.
 * FlujoNoSinConfigurar wraps each collector with it.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.FlowCollector

import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco

/** Emite `true` cuando el kiosco ya esta configurado (cualquier estado salvo SinConfigurar). */
class ColectorNoSinConfigurar(
    private val colectorSalida: FlowCollector<Boolean>,
) : FlowCollector<EstadoKiosco?> {
    override suspend fun emit(value: EstadoKiosco?) {
        // A null state is not SinConfigurar, so it is sent on as true.
        colectorSalida.emit(value !is EstadoKiosco.SinConfigurar)
    }
}
