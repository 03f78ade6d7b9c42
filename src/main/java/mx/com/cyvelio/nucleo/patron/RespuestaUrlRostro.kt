package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * URL de subida del rostro: el cliente envia los bytes a [url] con [metodo] y los [encabezados].
 */
@Serializable
data class RespuestaUrlRostro(
    @SerialName("subida_id") val subidaId: String,
    val url: String,
    val metodo: String = "PUT",
    val encabezados: Map<String, String> = emptyMap(),
    @SerialName("expira_en") val expiraEn: String,
)
