/*
 * Keeps one ModeloRaiz and forwards each no-argument invocation straight to its permisosVistos.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.permisosVistos] usada como callback. */
internal class AppPermisosVistosRef(private val receiver: ModeloRaiz) : () -> Unit {
    override fun invoke() = receiver.permisosVistos()
}
