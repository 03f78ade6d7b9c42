package mx.com.cyvelio.nucleo.rostro

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Conteo de intentos fallidos de identificación facial dentro de un episodio.
 *
 * [episodioId] delimita el conteo: los fallos pertenecen solo a ese episodio.
 *
 * [ultimoMs] marca el último intento y [bloqueadoHastaMs], si existe, el
 * momento hasta el que queda bloqueada la identificación.
 */
@Serializable
data class IntentosRostro(
    @SerialName("episodio_id")
    val episodioId: String,
    val fallos: Int,
    @SerialName("ultimo_ms") val ultimoMs: Long,
    @SerialName("bloqueado_hasta_ms") val bloqueadoHastaMs: Long? = null,
)
