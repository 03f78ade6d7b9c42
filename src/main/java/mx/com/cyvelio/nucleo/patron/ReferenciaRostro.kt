package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Metadatos del rostro de referencia (sin binario). */
@Serializable
data class ReferenciaRostro(
    val id: String,
    val version: Int,
    val sha256: String,
    @SerialName("subida_en") val subidaEn: String,
)
