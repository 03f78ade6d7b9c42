/*
 * Draws one row of a lazy list. Given an index, it takes the ItemAclaracion at that position and
 * passes it to Aclaracion together with the zona and formato24h values. Those values are fixed
 * when the object is built.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.ItemAclaracion

class ItemAclaracionContenido(
    private val items: List<ItemAclaracion>,
    private val zona: TimeZone,
    private val formato24h: Boolean
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        Aclaracion(items[i], zona, formato24h)
    }
}
