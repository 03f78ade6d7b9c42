/*
 * Two-argument callback that hands a Solicitud and its optional text, null included, to
 * ModeloBandeja.decidida without checks.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import mx.com.cyvelio.nucleo.api.Solicitud
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloBandeja

internal class DecidirSolicitud(private val modelo: ModeloBandeja) : (Solicitud, String?) -> Unit {
    override fun invoke(solicitud: Solicitud, mensaje: String?) {
        modelo.decidida(solicitud, mensaje)
    }
}
