/*
 * Serializable record of a millisecond range and when it was saved, encoded with snake_case field
 * names.
 */
package mx.com.cyvelio.nucleo.checadas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RangoGuardado(
    @SerialName("desde_ms") val desdeMs: Long,
    @SerialName("hasta_ms") val hastaMs: Long,
    @SerialName("guardado_ms") val guardadoMs: Long
)
