package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Una respuesta del empleador a una aclaración; puede proponer un ajuste. */
@Serializable
data class RespuestaDeAclaracion(
    @SerialName("respondida_por") val respondidaPor: PersonaRef? = null,
    @SerialName("respondida_en") val respondidaEn: String? = null,
    val comentario: String? = null,
    @SerialName("ajuste_id") val ajusteId: String? = null,
)
