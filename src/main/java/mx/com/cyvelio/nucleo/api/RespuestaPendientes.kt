/*
 * Holds pending requests and a separate total, and absent fields decode as an empty list and zero.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

@Serializable
data class RespuestaPendientes(val solicitudes: List<Solicitud> = emptyList(), val total: Int = 0)
