/*
 * Each time the flow is collected, it collects the kiosk-state source through a new
 * ColectorNoSinConfigurar. This yields one Boolean per state, and null states come out as true.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco

/** Convierte el flujo de estados del kiosco en un flujo de "ya configurado o no". */
class FlujoNoSinConfigurar(
    private val origen: Flow<EstadoKiosco?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        origen.collect(ColectorNoSinConfigurar(collector))
    }
}
