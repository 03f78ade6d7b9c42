/*
 * Serializable pair of strings whose JSON keys are their property names.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

@Serializable data class SolicitudPush(val token: String, val plataforma: String)
