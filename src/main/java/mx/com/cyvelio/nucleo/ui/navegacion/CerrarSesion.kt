/*
 * No-argument callback that calls ModeloPatron.cerrarSesion on every invocation, with no other
 * work.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloPatron

internal class CerrarSesion(private val modelo: ModeloPatron) : () -> Unit {
    override fun invoke() {
        modelo.cerrarSesion()
    }
}
