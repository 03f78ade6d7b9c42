/*
 * Fetches the request route for the model's clase from nucleo.ausencias, running the call inside
 * intento.
 */
package mx.com.cyvelio.nucleo.ui.modelos.ausencias

import mx.com.cyvelio.nucleo.api.RutaSolicitud

/** Ruta de solicitud para la clase del modelo. */
suspend fun ModeloSolicitar.cargarRuta(): RutaSolicitud? {
    return intento { nucleo.ausencias.ruta(clase) }
}
