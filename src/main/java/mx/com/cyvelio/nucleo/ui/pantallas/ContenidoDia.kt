/*
 * Lazy-list item content: it looks up the day at the given index and draws it with Dia, passing
 * the 24-hour flag through.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import mx.com.cyvelio.nucleo.ui.modelos.DiaRegistros

class ContenidoDia(private val items: List<DiaRegistros>, private val formato24h: Boolean) :
    @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, idx: Int) {
    val d: DiaRegistros = items[idx]
    Dia(d, formato24h)
  }
}
