/*
 * Each time the flow is collected, it collects the session-state source through a new
 * ColectorIdEmpleado. This gives one id or null per state, and repeated equal values are not
 * filtered out.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import mx.com.cyvelio.nucleo.sesion.EstadoSesion

/** Convierte el flujo del estado de sesión en un flujo de id de empleado (o null sin sesión). */
class FlujoIdEmpleado(
    private val origen: Flow<EstadoSesion?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        origen.collect(ColectorIdEmpleado(collector))
    }
}
