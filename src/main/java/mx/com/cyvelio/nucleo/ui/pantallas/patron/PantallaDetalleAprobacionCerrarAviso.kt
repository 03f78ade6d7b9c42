/*
 * Forwards each call to the held detail model so that its notice is dismissed. Being private, it
 * is visible only inside this file.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloDetalleAprobacion

// Referencia a `modelo.cerrarAviso()` del detalle de aprobación.
private class PantallaDetalleAprobacionCerrarAviso(private val modelo: ModeloDetalleAprobacion) : () -> Unit {
    override fun invoke() {
        modelo.cerrarAviso()
    }
}
