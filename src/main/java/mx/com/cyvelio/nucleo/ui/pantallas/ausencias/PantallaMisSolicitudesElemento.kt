/*
 * Draws the Solicitud at indice as a TarjetaSolicitud and passes on zona and formato24h. It wraps
 * alAbrir so that opening the card passes on that request's id.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import kotlinx.datetime.TimeZone

import mx.com.cyvelio.nucleo.api.Solicitud

@Composable
internal fun LazyItemScope.PantallaMisSolicitudesElemento(
    indice: Int,
    items: List<Solicitud>,
    alAbrir: (String) -> Unit,
    zona: TimeZone,
    formato24h: Boolean,
) {
    // indice must be a valid position in items; otherwise items[indice] throws
    // IndexOutOfBoundsException.
    val solicitud = items[indice]
    TarjetaSolicitud(
        solicitud = solicitud,
        zona = zona,
        formato24h = formato24h,
        alAbrir = { alAbrir(solicitud.id) },
    )
}
