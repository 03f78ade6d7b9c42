/*
 * Turns a content-type function on items into one on indexes. With no function, every index goes
 * through PantallaMisSolicitudesSinClave and gets null, so all items share one type.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.runtime.Composable

import mx.com.cyvelio.nucleo.api.Solicitud

@Composable
internal fun PantallaMisSolicitudesTipoContenido(
    items: List<Solicitud>,
    contentType: ((item: Solicitud) -> Any?)?,
): (Int) -> Any? =
    if (contentType != null) {
        { indice -> contentType(items[indice]) }
    } else {
        { indice -> PantallaMisSolicitudesSinClave(indice) }
    }
