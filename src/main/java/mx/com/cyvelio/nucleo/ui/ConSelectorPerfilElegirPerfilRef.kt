/*
 * Adapts the held ModeloRaiz to a (Perfil) -> Unit callback, forwarding each selected profile
 * unchanged to elegirPerfil on that instance.
 */
package mx.com.cyvelio.nucleo.ui

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz
import mx.com.cyvelio.nucleo.ui.modelos.Perfil

/** Referencia a [ModeloRaiz.elegirPerfil] usada como callback. */
internal class ConSelectorPerfilElegirPerfilRef(private val receiver: ModeloRaiz) : (Perfil) -> Unit {
    override fun invoke(perfil: Perfil) = receiver.elegirPerfil(perfil)
}
