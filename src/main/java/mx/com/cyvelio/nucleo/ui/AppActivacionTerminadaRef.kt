/*
 * Adapts the held ModeloRaiz to a (RespuestaActivacion) -> Unit callback, passing each activation
 * response unchanged to activacionTerminada on that same instance.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.api.RespuestaActivacion
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.activacionTerminada] usada como callback. */
internal class AppActivacionTerminadaRef(private val receiver: ModeloRaiz) : (RespuestaActivacion) -> Unit {
    override fun invoke(respuesta: RespuestaActivacion) = receiver.activacionTerminada(respuesta)
}
