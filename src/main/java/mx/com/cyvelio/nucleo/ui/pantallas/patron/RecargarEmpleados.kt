/*
 * Zero-argument callback that forwards each invocation to the employee model's recargar.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloEmpleados

private class RecargarEmpleados(
    private val receiver: ModeloEmpleados,
) : () -> Unit by { receiver.recargar() }
