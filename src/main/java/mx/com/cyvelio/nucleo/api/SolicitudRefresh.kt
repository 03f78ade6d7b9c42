/*
 * Serializable holder of one string, renamed to refresh_token in JSON.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class SolicitudRefresh(@SerialName("refresh_token") val refreshToken: String)
