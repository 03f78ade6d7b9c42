package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Respuesta al confirmar la semana: folio y código corto de la confirmación. */
@Serializable
data class RespuestaConfirmacion(
    val seq: Long,
    @SerialName("hash_corto") val hashCorto: String,
)
