/*
 * Profile-selection callback: invoking it with a Perfil hands that profile straight to
 * ModeloRaiz.elegirPerfil.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz
import mx.com.cyvelio.nucleo.ui.modelos.Perfil

internal class ElegirPerfil(private val modelo: ModeloRaiz) : (Perfil) -> Unit {
    override fun invoke(perfil: Perfil) {
        modelo.elegirPerfil(perfil)
    }
}
