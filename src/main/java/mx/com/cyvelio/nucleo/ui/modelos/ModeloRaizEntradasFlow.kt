/*
 * Combines the given flows into ModeloRaiz.Entradas snapshots, emitting a fresh one whenever any
 * source emits after every source has produced a first value. The array is positional: index 0
 * must carry EstadoSesion, 1 EstadoSesionPatron, 2 a nullable Perfil, and so on up to the nullable
 * strings at 9 and 10.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco
import mx.com.cyvelio.nucleo.patron.EstadoSesionPatron
import mx.com.cyvelio.nucleo.sesion.EstadoSesion

class ModeloRaizEntradasFlow(
    private val flowArray: Array<Flow<Any?>>
) : Flow<ModeloRaiz.Entradas> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<ModeloRaiz.Entradas>) {
        // A source that never emits holds back every snapshot, and a reordered or shorter array
        // fails the casts or indexing below at runtime.
        combine(*flowArray) { os ->
            val sesion = os[0] as EstadoSesion
            val patron = os[1] as EstadoSesionPatron
            val perfil = os[2] as Perfil?
            val solicitud = os[3] as ModeloRaiz.Solicitud?
            val booleanValue = os[4] as Boolean
            val booleanValue1 = os[5] as Boolean
            val list = os[6] as List<ConsentimientoPendiente>?
            val kiosco = os[7] as EstadoKiosco
            val booleanValue2 = os[8] as Boolean
            val s = os[9] as String?
            val s1 = os[10] as String?
            val entradas = ModeloRaiz.Entradas(
                sesion, patron, perfil, solicitud, booleanValue,
                booleanValue1, list, kiosco, booleanValue2, s, s1
            )
            entradas
        }.collect(collector)
    }
}
