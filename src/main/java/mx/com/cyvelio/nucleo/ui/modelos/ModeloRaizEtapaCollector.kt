/*
 * Sends raiz.calcular of every Entradas downstream, one Etapa per input and in order, suspending
 * until it is accepted.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.FlowCollector

class ModeloRaizEtapaCollector(
    private val collector: FlowCollector<Etapa>,
    private val raiz: ModeloRaiz
) : FlowCollector<ModeloRaiz.Entradas> {
    override suspend fun emit(value: ModeloRaiz.Entradas) {
        collector.emit(raiz.calcular(value))
    }
}
