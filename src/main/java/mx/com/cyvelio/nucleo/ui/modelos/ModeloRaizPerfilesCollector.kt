/*
 * Turns each Entradas into Perfiles, built from raiz.efectivo and the snapshot's own session and
 * patron states, emitting one per input.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.FlowCollector

class ModeloRaizPerfilesCollector(
    private val collector: FlowCollector<Perfiles>,
    private val raiz: ModeloRaiz
) : FlowCollector<ModeloRaiz.Entradas> {
    override suspend fun emit(value: ModeloRaiz.Entradas) {
        collector.emit(Perfiles(raiz.efectivo(value), value.sesion, value.patron))
    }
}
