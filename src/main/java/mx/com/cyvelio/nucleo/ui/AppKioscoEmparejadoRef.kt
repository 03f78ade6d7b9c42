/*
 * Binds one ModeloRaiz so that every no-argument callback invocation runs its kioscoEmparejado.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.kioscoEmparejado] usada como callback. */
internal class AppKioscoEmparejadoRef(private val receiver: ModeloRaiz) : () -> Unit {
    override fun invoke() = receiver.kioscoEmparejado()
}
