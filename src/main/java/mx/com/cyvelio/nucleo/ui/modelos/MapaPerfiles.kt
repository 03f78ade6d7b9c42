/*
 * Turns a flow of untyped states into a flow of Perfiles: collecting it collects origen through a
 * ColectorPerfiles wrapping the downstream collector, so each upstream value is translated and
 * emitted in order, with raiz passed to the Director and Checador profiles.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flujo de [Perfiles] que traduce cada valor de [origen] con ayuda de [raiz].
 */
class MapaPerfiles(
    private val origen: Flow<*>,
    private val raiz: ModeloRaiz,
) : Flow<Perfiles> {
    override suspend fun collect(collector: FlowCollector<Perfiles>) {
        // Each collect call starts a fresh collection of origen.
        origen.collect(ColectorPerfiles(collector, raiz))
    }
}

/**
 * Recibe los valores del flujo de origen y emite el perfil correspondiente en [salida].
 */
private class ColectorPerfiles(
    private val salida: FlowCollector<Perfiles>,
    private val raiz: ModeloRaiz,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Values matching no branch emit nothing, since this when has no else.
        when (val estado = value) {
            CargandoModo -> salida.emit(Perfiles.Cargando)
            VistaPatron -> salida.emit(Perfiles.Director(raiz))
            is VistaEmpleado -> salida.emit(Perfiles.Checador(raiz, estado.campos, estado.camposInvalidos))
            VistaInvitado -> salida.emit(Perfiles.Invitado)
            SinSelfService -> salida.emit(Perfiles.SinSelfService)
        }
    }
}
