/*
 * A second no-argument function that forwards each call to modelo.recargar, like RecargarAjustes.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloAjustes

internal class RecargarAjustesBis(private val modelo: ModeloAjustes) : () -> Unit {
    override fun invoke() = modelo.recargar()
}
