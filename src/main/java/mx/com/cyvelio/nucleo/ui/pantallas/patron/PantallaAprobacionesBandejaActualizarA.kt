/*
 * Forwards each call to the held model's refresh. As a private class, it can only be constructed
 * within this file.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloBandeja

// Referencia a `modelo.actualizar()` de la bandeja de aprobaciones.
private class PantallaAprobacionesBandejaActualizarA(private val modelo: ModeloBandeja) : () -> Unit {
    override fun invoke() {
        modelo.actualizar()
    }
}
