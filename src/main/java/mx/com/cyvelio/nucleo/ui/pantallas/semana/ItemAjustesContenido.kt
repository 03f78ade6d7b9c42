/*
 * Draws one row of the adjustments list. Given a lazy-list scope and an index, it reads the
 * ItemAjuste at that index and shows a TarjetaAjuste with the zone, the 24-hour flag, a highlight
 * flag and two callbacks. Each callback is a Preparar kept in the composition and rebuilt only
 * when modelo or the item changes, so unchanged rows keep the same instances. Reading
 * estado.value while drawing ties the row to that state.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.DecisionAjuste
import mx.com.cyvelio.nucleo.api.ItemAjuste
import mx.com.cyvelio.nucleo.ui.modelos.semana.EstadoAjustes
import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloAjustes

/**
 * Contenido de cada fila de la lista de ajustes. Sustituye al lambda “it” de la llamada `items(...)`.
 */
class ItemAjustesContenido(
    private val items: List<ItemAjuste>,
    private val zona: TimeZone,
    private val formato24h: Boolean,
    private val modelo: ModeloAjustes,
    private val estado: State<EstadoAjustes>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, and a shorter list throws
        // here.
        val ajuste = items[index]
        // True only when this item's id equals resaltado in the current state.
        val destacado = ajuste.id == estado.value.resaltado
        // Each callback is rebuilt when modelo is a different instance or ajuste has changed, and
        // otherwise the stored one is reused.
        val enAceptar = remember(modelo, ajuste) { Preparar(modelo, ajuste, DecisionAjuste.ACEPTAR) }
        val enRechazar = remember(modelo, ajuste) { Preparar(modelo, ajuste, DecisionAjuste.RECHAZAR) }
        TarjetaAjuste(ajuste, zona, formato24h, destacado, enAceptar, enRechazar)
    }
}
