/*
 * Holds one ModeloRaiz and forwards every no-argument callback invocation to that instance's
 * soyPatron.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.soyPatron] usada como callback. */
internal class ConSelectorPerfilSoyPatronRef(private val receiver: ModeloRaiz) : () -> Unit {
    override fun invoke() = receiver.soyPatron()
}
