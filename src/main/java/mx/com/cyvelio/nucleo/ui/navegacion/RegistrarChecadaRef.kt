/*
 * Adapts DatosEmpleado.registrarChecada into a (ResultadoChecar) -> Unit callback, and every
 * result passed in goes unchanged to the held employee data.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.ui.modelos.DatosEmpleado

internal class RegistrarChecadaRef(private val datos: DatosEmpleado) : (ResultadoChecar) -> Unit {
    override fun invoke(resultado: ResultadoChecar) = datos.registrarChecada(resultado)
}
