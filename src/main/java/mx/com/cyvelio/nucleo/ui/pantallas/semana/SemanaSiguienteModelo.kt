/*
 * Adapts a ModeloMiSemana into a parameterless callback that forwards every call to
 * semanaSiguiente.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.ui.modelos.semana.ModeloMiSemana

private class SemanaSiguienteModelo(private val receiver: ModeloMiSemana) : () -> Unit {
    override fun invoke() { receiver.semanaSiguiente() }
}
