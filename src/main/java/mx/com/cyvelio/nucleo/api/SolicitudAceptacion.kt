package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Aceptación firmada de un documento legal. */
@Serializable
data class SolicitudAceptacion(
    @SerialName("documento_id") val documentoId: String,
    val firma: String,
)
