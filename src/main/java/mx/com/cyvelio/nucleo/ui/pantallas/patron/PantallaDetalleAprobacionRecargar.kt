/*
 * Forwards each call to the held detail model's reload. As a private class, it can only be
 * constructed within this file.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloDetalleAprobacion

// Referencia a `modelo.recargar()` del detalle de aprobación.
private class PantallaDetalleAprobacionRecargar(private val modelo: ModeloDetalleAprobacion) : () -> Unit {
    override fun invoke() {
        modelo.recargar()
    }
}
