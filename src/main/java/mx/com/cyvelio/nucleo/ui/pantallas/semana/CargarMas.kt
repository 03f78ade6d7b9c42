/*
 * A no-argument function bound to a ModeloAjustes, and each call forwards to cargarMas.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloAjustes

internal class CargarMas(private val modelo: ModeloAjustes) : () -> Unit {
    override fun invoke() = modelo.cargarMas()
}
