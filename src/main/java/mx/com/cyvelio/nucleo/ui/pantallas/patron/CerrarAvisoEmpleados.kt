/*
 * Zero-argument callback that forwards each invocation to the employee model's cerrarAviso.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloEmpleados

private class CerrarAvisoEmpleados(
    private val receiver: ModeloEmpleados,
) : () -> Unit by { receiver.cerrarAviso() }
