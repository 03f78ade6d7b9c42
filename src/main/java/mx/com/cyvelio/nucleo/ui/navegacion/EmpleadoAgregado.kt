/*
 * Callback that forwards a RespuestaActivacion, unchanged and unchecked, to
 * ModeloRaiz.empleadoAgregado whenever it is invoked.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import mx.com.cyvelio.nucleo.api.RespuestaActivacion
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

internal class EmpleadoAgregado(private val modelo: ModeloRaiz) : (RespuestaActivacion) -> Unit {
    override fun invoke(respuesta: RespuestaActivacion) {
        modelo.empleadoAgregado(respuesta)
    }
}
