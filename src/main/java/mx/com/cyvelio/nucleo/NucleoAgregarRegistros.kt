/*
 * Forwards a key and a list of ResultadoChecada to Nucleo.agregarARegistrosGuardados, exposing
 * that suspending call as a two-argument function value.
 */
package mx.com.cyvelio.nucleo

import mx.com.cyvelio.nucleo.api.ResultadoChecada

internal class NucleoAgregarRegistros(private val receiver: Nucleo) : suspend (String, List<ResultadoChecada>) -> Unit {
  override suspend fun invoke(clave: String, resultados: List<ResultadoChecada>) =
    receiver.agregarARegistrosGuardados(clave, resultados)
}
