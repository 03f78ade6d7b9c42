/*
 * Renders row `i` of the approvals list as a request card that shows its author, using the shared
 * time zone and 24-hour setting for every row.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.Solicitud
import mx.com.cyvelio.nucleo.ui.pantallas.ausencias.TarjetaSolicitud

// Contenido de cada fila de la bandeja: muestra la solicitud con `TarjetaSolicitud`
// (con autor) y, al tocarla, entrega su id a `alAbrir`.
class PantallaAprobacionesFilaSolicitud(
    private val items: List<Solicitud>,
    private val zona: TimeZone,
    private val formato24h: Boolean,
    private val alAbrir: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // `i` must be a valid position in `items`, or this access throws.
        val s = items[i]
        // Keying remember on both the callback and the request keeps the same handler across
        // recompositions, so a new one is built only when either changes.
        val onAbrir = remember(alAbrir, s) { PantallaAprobacionesAbrirSolicitud(alAbrir, s) }

        TarjetaSolicitud(
            solicitud = s,
            zona = zona,
            formato24h = formato24h,
            mostrarAutor = true,
            alAbrir = onAbrir,
        )
    }
}
