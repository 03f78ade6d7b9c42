/*
 * Wraps a ModeloAjustes so that each call of this no-argument function forwards to its recargar
 * method.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloAjustes

/** `recargar` enlazado al modelo. */
internal class RecargarAjustes(private val modelo: ModeloAjustes) : () -> Unit {
    override fun invoke() = modelo.recargar()
}
