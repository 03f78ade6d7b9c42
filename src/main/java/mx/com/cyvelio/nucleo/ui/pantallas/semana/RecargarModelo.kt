/*
 * Wraps a ModeloMiSemana as a no-argument function that calls its recargar method.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloMiSemana

private class RecargarModelo(private val receiver: ModeloMiSemana) : () -> Unit {
    override fun invoke() { receiver.recargar() }
}
