/*
 * Binds one ModeloRaiz so a no-argument callback always reaches that instance's
 * accesoPatronTerminado.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz

/** Referencia a [ModeloRaiz.accesoPatronTerminado] usada como callback. */
internal class AccesoAccesoPatronTerminadoRef(private val receiver: ModeloRaiz) : () -> Unit {
    override fun invoke() = receiver.accesoPatronTerminado()
}
