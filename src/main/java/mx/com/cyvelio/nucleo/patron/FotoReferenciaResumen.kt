package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Resumen de la foto de referencia de un patrón: versión, fecha de subida y si
 * quedó marcada con un problema.
 */
@Serializable
data class FotoReferenciaResumen(
    val version: Int,
    @SerialName("subida_en") val subidaEn: String,
    val problema: Boolean = false,
)
