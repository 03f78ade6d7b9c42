/*
 * Forwards each call to the held model so that its notice is dismissed. Being private, it is
 * visible only inside this file.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloBandeja

// Referencia a `modelo.cerrarAviso()` de la bandeja de aprobaciones.
private class PantallaAprobacionesBandejaCerrarAviso(private val modelo: ModeloBandeja) : () -> Unit {
    override fun invoke() {
        modelo.cerrarAviso()
    }
}
