/*
 * Serializable holder for the list of ResultadoRechazo entries under the key resultados.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

@Serializable data class RespuestaRechazos(val resultados: List<ResultadoRechazo>)
