/*
 * Composable content drawing a Reintentar and a Descartar button for one queue entry, each bound
 * to a remembered callback object.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import mx.com.cyvelio.nucleo.cola.ElementoCola
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRegistros

internal class BotonesRegistro(
    private val modelo: ModeloRegistros,
    private val r: ElementoCola,
    private val descartar: MutableState<ElementoCola?>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Keyed on modelo and r, so the callback is rebuilt when either changes.
    TextButton(onClick = remember(modelo, r) { ReintentarRegistro(modelo, r) }) { Text("Reintentar") }
    // Keyed on r alone, so a new descartar holder with the same entry keeps the earlier callback.
    TextButton(onClick = remember(r) { DescartarRegistro(r, descartar) }) { Text("Descartar") }
  }
}
