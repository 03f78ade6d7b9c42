/*
 * Serializable wrapper that holds the list of kiosk event results for a batch.
 */
package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.Serializable

@Serializable
data class RespuestaLoteKiosco(val resultados: List<ResultadoEventoKiosco>)
