/*
 * Turns a key function on items into one on indexes, so index 2 yields key(items[2]); a null key
 * stays null.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.runtime.Composable

import mx.com.cyvelio.nucleo.api.Solicitud

@Composable
internal fun PantallaMisSolicitudesClave(
    items: List<Solicitud>,
    key: ((item: Solicitud) -> Any)?,
): ((Int) -> Any)? =
    if (key != null) {
        { indice -> key(items[indice]) }
    } else {
        null
    }
