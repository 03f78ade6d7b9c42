package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Resultado de confirmar un documento subido: si su SHA-256 coincidió. */
@Serializable
data class RespuestaConfirmarDocumento(
    @SerialName("sha256_ok") val sha256Ok: Boolean = false,
)
