/*
 * Draws one row of a lazy list. Given an index, it takes the DiaSemanaYo at that position and
 * passes it to Dia together with the zona and formato24h values. Those values are fixed when the
 * object is built.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.DiaSemanaYo

class DiaSemanaContenido(
    private val items: List<DiaSemanaYo>,
    private val zona: TimeZone,
    private val formato24h: Boolean
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        Dia(items[i], zona, formato24h)
    }
}
