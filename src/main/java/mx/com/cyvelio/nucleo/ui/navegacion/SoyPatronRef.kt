/*
 * Function object that forwards each no-argument call to soyPatron on the model it holds.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

internal class SoyPatronRef(private val modelo: ModeloRaiz) : () -> Unit {
    override fun invoke() = modelo.soyPatron()
}
