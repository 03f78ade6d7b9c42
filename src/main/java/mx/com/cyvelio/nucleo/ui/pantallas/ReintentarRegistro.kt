/*
 * Callback that asks the model to retry one queue entry, identified only by its idCliente.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import mx.com.cyvelio.nucleo.cola.ElementoCola
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRegistros

internal class ReintentarRegistro(private val modelo: ModeloRegistros, private val r: ElementoCola) :
    Function0<Unit> {
  override fun invoke() {
    modelo.reintentar(r.idCliente)
  }
}
