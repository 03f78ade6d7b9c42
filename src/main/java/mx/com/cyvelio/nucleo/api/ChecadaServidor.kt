package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Checada tal como la devuelve el servidor: incluye `origen` y `hash`,
 * además de la sucursal opcional y las banderas.
 */
@Serializable
data class ChecadaServidor(
    val id: String,
    val seq: Long,
    val tipo: String,
    val origen: String,
    @SerialName("sucursal_id") val sucursalId: String? = null,
    @SerialName("ocurrido_en") val ocurridoEn: String,
    val banderas: List<String> = emptyList(),
    val hash: String,
)
