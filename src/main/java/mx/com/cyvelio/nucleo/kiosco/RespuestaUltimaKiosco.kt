/*
 * Serializable kiosk reply: last punch, allowed types and a shift-closed-until string, all
 * nullable and defaulting to null when absent.
 */
package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.api.TipoChecada

@Serializable
data class RespuestaUltimaKiosco(
    @SerialName("ultima_checada") val ultimaChecada: UltimaChecadaKiosco? = null,
    val permitidos: List<TipoChecada>? = null,
    @SerialName("turno_cerrado_hasta") val turnoCerradoHasta: String? = null,
)
