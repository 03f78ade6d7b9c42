/*
 * Serializable request whose only field, fecha_baja, is optional and defaults to null when
 * omitted.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SolicitudBaja(
    @SerialName("fecha_baja") val fechaBaja: String? = null,
)
