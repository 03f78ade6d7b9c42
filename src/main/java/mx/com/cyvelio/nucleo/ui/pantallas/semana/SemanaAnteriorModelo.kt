/*
 * Adapts a ModeloMiSemana into a parameterless callback that forwards every call to
 * semanaAnterior.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloMiSemana

private class SemanaAnteriorModelo(private val receiver: ModeloMiSemana) : () -> Unit {
    override fun invoke() { receiver.semanaAnterior() }
}
