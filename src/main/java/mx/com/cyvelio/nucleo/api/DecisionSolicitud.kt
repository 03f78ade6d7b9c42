package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Una decisión emitida sobre una solicitud. */
@Serializable
data class DecisionSolicitud(
    val id: String,
    val nivel: Int,
    @SerialName("nivel_tipo") val nivelTipo: String,
    val decision: String,
    val comentario: String? = null,
    val usuario: UsuarioRef? = null,
    @SerialName("dispositivo_id") val dispositivoId: String? = null,
    @SerialName("como_dueno") val comoDueno: Boolean = false,
    val automatica: Boolean = false,
    @SerialName("creado_en") val creadoEn: String,
    val evento: RefEvento? = null,
)
