/*
 * No-argument callback that runs ModeloPatron.cargar each time it is invoked.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloPatron

internal class CargarPatron9(private val modelo: ModeloPatron) : () -> Unit {
    override fun invoke() {
        modelo.cargar()
    }
}
