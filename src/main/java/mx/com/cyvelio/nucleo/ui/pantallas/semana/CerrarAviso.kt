/*
 * Binds a ModeloAjustes to a no-argument function, and every call of that function forwards to
 * cerrarAviso.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloAjustes

/** `cerrarAviso` enlazado al modelo. */
internal class CerrarAviso(private val modelo: ModeloAjustes) : () -> Unit {
    override fun invoke() = modelo.cerrarAviso()
}
