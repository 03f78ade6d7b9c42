/*
 * Wraps the model's semanaSiguiente call as a parameterless callback object.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import mx.com.cyvelio.nucleo.ui.modelos.ModeloRegistros

internal class SemanaSiguiente(private val receiver: ModeloRegistros) : Function0<Unit> {
  override fun invoke() {
    receiver.semanaSiguiente()
  }
}
