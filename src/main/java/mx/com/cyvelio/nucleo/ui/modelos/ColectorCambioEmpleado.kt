/*
 * Reports every employee id to the data model first, including null. It then loads the data only
 * when the id is not null.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.FlowCollector

/** Avisa a los datos del cambio de empleado y, si hay un empleado activo, los recarga. */
internal class ColectorCambioEmpleado(private val raiz: ModeloRaiz) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        raiz.datos.cambioDeEmpleado(value)
        if (value != null) raiz.datos.cargar()
    }
}
