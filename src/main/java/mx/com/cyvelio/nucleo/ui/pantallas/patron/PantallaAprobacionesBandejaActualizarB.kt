/*
 * Does the same forwarding as the first refresh wrapper, but as a separate private class that only
 * this file can construct.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloBandeja

// Segunda referencia a `modelo.actualizar()` de la bandeja de aprobaciones.
private class PantallaAprobacionesBandejaActualizarB(private val modelo: ModeloBandeja) : () -> Unit {
    override fun invoke() {
        modelo.actualizar()
    }
}
