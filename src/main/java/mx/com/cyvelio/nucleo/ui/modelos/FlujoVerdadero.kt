/*
 * Each time the flow is collected, it wraps the collector in a new ColectorVerdadero and collects
 * the source through it, so collectors receive only true values.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Filtra un origen [Flow] y solo propaga los eventos con valor `true`. */
class FlujoVerdadero(
    private val origen: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        origen.collect(ColectorVerdadero(collector))
    }
}
