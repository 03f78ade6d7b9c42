/*
 * Wraps a ModeloMiSemana as a no-argument function that calls its cerrarAviso method.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloMiSemana

private class CerrarAvisoModelo(private val receiver: ModeloMiSemana) : () -> Unit {
    override fun invoke() { receiver.cerrarAviso() }
}
