/*
 * Callback that performs no discard itself: it only writes the entry into shared Compose state for
 * readers of that state.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.runtime.MutableState
import mx.com.cyvelio.nucleo.cola.ElementoCola

/**
 * Marca [r] como el registro a descartar.
 */
internal class DescartarRegistro(private val r: ElementoCola, private val descartar: MutableState<ElementoCola?>) :
    () -> Unit {
  override fun invoke() { descartar.value = r }
}
