/*
 * Wraps ModeloRaiz.elegirPerfil as a function object, so composables can take a (Perfil) -> Unit
 * callback that holds only this model reference.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz
import mx.com.cyvelio.nucleo.ui.modelos.Perfil

internal class ElegirPerfilRef(private val modelo: ModeloRaiz) : (Perfil) -> Unit {
    override fun invoke(perfil: Perfil) = modelo.elegirPerfil(perfil)
}
