/*
 * Callback that takes a Sucursal and forwards it unchanged to ModeloPatron.sucursalGuardada, doing
 * nothing else.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import mx.com.cyvelio.nucleo.patron.Sucursal
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloPatron

internal class SucursalGuardada(private val modelo: ModeloPatron) : (Sucursal) -> Unit {
    override fun invoke(sucursal: Sucursal) {
        modelo.sucursalGuardada(sucursal)
    }
}
