/*
 * Maps a stream of Entradas snapshots to Etapa values by handing each collect call a
 * ModeloRaizEtapaCollector bound to raiz.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModeloRaizEtapaFlow(
    private val source: Flow<ModeloRaiz.Entradas>,
    private val raiz: ModeloRaiz
) : Flow<Etapa> {
    override suspend fun collect(collector: FlowCollector<Etapa>) {
        source.collect(ModeloRaizEtapaCollector(collector, raiz))
    }
}
