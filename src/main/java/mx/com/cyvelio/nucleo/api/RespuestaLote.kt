/*
 * Wraps a batch's per-event results; decoding fails if resultados is absent.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

@Serializable
data class RespuestaLote(val resultados: List<ResultadoEvento>)
