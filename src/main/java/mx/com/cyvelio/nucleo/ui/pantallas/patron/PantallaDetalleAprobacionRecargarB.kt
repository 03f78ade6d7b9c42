/*
 * Does the same reload forwarding as the first detail wrapper, but as a separate private class
 * that only this file can construct.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloDetalleAprobacion

// Segunda referencia a `modelo.recargar()` del detalle de aprobación.
private class PantallaDetalleAprobacionRecargarB(private val modelo: ModeloDetalleAprobacion) : () -> Unit {
    override fun invoke() {
        modelo.recargar()
    }
}
