/*
 * Passes only true values on to the wrapped collector and drops false ones. FlujoVerdadero wraps
 * each downstream collector in one of these.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.FlowCollector

/** Pasa al siguiente colector únicamente cuando el valor recibido es `true`. */
class ColectorVerdadero(
    private val colectorSalida: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) colectorSalida.emit(value)
    }
}
