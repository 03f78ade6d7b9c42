package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Confirma la subida del rostro. */
@Serializable
data class SolicitudConfirmarRostro(
    @SerialName("subida_id") val subidaId: String,
    val sha256: String,
    val origen: String = "app",
)
