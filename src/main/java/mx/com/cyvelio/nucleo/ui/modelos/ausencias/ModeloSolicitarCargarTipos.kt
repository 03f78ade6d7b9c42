/*
 * Fetches the available permission types from nucleo.ausencias inside intento and returns the
 * response unchanged.
 */
package mx.com.cyvelio.nucleo.ui.modelos.ausencias

import mx.com.cyvelio.nucleo.api.RespuestaTiposPermiso

/** Tipos de permiso disponibles. */
suspend fun ModeloSolicitar.cargarTipos(): RespuestaTiposPermiso? {
    return intento { nucleo.ausencias.tiposPermiso() }
}
