/*
 * Callback that writes the unreadable check's idCliente into shared state and removes nothing
 * itself.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.runtime.MutableState
import mx.com.cyvelio.nucleo.cola.ChecadaIlegible

internal class QuitarIlegibleAccion(
    private val ilegible: ChecadaIlegible,
    private val quitarIlegible: MutableState<String?>,
) : Function0<Unit> {
  override fun invoke() {
    quitarIlegible.value = ilegible.idCliente
  }
}
