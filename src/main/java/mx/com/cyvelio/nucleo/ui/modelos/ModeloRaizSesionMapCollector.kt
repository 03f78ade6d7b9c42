/*
 * Adapts session states into nullable strings: an Activa state yields its dispositivoId, and every
 * other state yields null in its place.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.FlowCollector

import mx.com.cyvelio.nucleo.sesion.EstadoSesion

class ModeloRaizSesionMapCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<EstadoSesion> {
    override suspend fun emit(value: EstadoSesion) {
        val estado = value as? EstadoSesion.Activa
        collector.emit(estado?.dispositivoId)
    }
}
