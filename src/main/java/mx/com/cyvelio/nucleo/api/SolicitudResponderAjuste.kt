package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Respuesta a una propuesta de ajuste.
 *
 * `decision`: decisión tomada sobre la propuesta.
 * `comentario`: comentario opcional.
 * `firma`: firma capturada; obligatoria.
 * `idCliente`: se serializa como `id_cliente` y se omite si es nulo.
 */

@Serializable
data class SolicitudResponderAjuste(
    val decision: String,
    val comentario: String?,
    val firma: String,
    @SerialName("id_cliente") val idCliente: String? = null,
)
