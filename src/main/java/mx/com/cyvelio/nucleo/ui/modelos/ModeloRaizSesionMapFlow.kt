/*
 * Wraps a Flow<EstadoSesion> as a cold Flow<String?>; each collect call subscribes to source anew
 * and maps values through ModeloRaizSesionMapCollector.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import mx.com.cyvelio.nucleo.sesion.EstadoSesion

class ModeloRaizSesionMapFlow(
    private val source: Flow<EstadoSesion>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(ModeloRaizSesionMapCollector(collector))
    }
}
