/*
 * Binds one request to the open callback, which gives a card a no-argument click handler. Each
 * call passes that request's id along.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.api.Solicitud

// Abre la solicitud `s` pasando su id a `alAbrir`.
internal class PantallaAprobacionesAbrirSolicitud(
    private val alAbrir: (String) -> Unit,
    private val s: Solicitud,
) : () -> Unit {
    override fun invoke() {
        alAbrir(s.id)
    }
}
