/*
 * Composable content drawing one Quitar text button whose click callback is remembered per
 * unreadable check.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import mx.com.cyvelio.nucleo.cola.ChecadaIlegible

internal class BotonQuitarIlegible(
    private val ilegible: ChecadaIlegible,
    private val quitarIlegible: MutableState<String?>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Keyed on ilegible alone, so a new quitarIlegible holder with the same check keeps the
    // earlier callback.
    TextButton(onClick = remember(ilegible) { QuitarIlegibleAccion(ilegible, quitarIlegible) }) {
      Text("Quitar")
    }
  }
}
