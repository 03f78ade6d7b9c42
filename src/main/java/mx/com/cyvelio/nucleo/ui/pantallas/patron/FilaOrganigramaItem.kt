/*
 * Adds one organigram row per list element, each drawn by FilaNodo with a remembered action that
 * calls modelo.alternar on that row.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import mx.com.cyvelio.nucleo.ui.modelos.patron.FilaOrganigrama
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloOrganigrama

/**
 * Una fila del árbol por cada elemento de [filas]. La acción de cada fila se recuerda por
 * [modelo] y fila, para que el callback se mantenga estable entre recomposiciones.
 */
internal fun LazyListScope.filasOrganigrama(
    filas: List<FilaOrganigrama>,
    modelo: ModeloOrganigrama,
) {
    items(filas) { fila ->
        val accion = remember(modelo, fila) { { modelo.alternar(fila.nodo.id) } }
        FilaNodo(fila = fila, alAlternar = accion)
    }
}
