/*
 * Holds a ModeloMiSemana and calls its recargar method each time it is invoked.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloMiSemana

private class RecargarModelo2(private val receiver: ModeloMiSemana) : () -> Unit {
    override fun invoke() { receiver.recargar() }
}
