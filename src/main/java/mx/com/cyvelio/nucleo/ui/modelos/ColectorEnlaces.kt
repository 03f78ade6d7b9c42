/*
 * Runs on every emission, ignoring the emitted value. It takes the pending link from the root
 * model's mailbox, classifies it against the configured links, and stores the result in the root
 * model's request or registration-confirmation state.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.FlowCollector

import mx.com.cyvelio.nucleo.EnlaceApp
import mx.com.cyvelio.nucleo.Enlaces

/** Toma el enlace pendiente del buzón y, fuera del modo kiosco, abre la solicitud o la confirmación
 *  de registro que corresponda. En modo kiosco el enlace se toma del buzón y se descarta. */
internal class ColectorEnlaces(private val raiz: ModeloRaiz) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // An empty mailbox ends the call. Taking the link before the kiosk check means it is
        // consumed either way.
        val enlace = raiz.buzon.tomar() ?: return
        if (raiz.esKiosco) return
        when (val app = Enlaces.clasificar(enlace, raiz.nucleo.config.enlaces)) {
            is EnlaceApp.Invitacion -> raiz.solicitud.value = ModeloRaiz.Solicitud(app.enlace)
            is EnlaceApp.ConfirmarRegistro -> raiz.confirmacionRegistro.value = app.token
            null -> Unit           // enlace no reconocido: lo ignoramos en silencio
        }
    }
}
