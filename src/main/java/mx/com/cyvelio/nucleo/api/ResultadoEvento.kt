/*
 * Describes one event's outcome in a serialized response, with snake_case keys mapped by
 * SerialName. The outcome counts as accepted when estado is "registrada" or "duplicada".
 * comoResultado returns a ResultadoChecada only for accepted events whose id, tipo, ocurridoEn,
 * seq and hash are all present, and null otherwise.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Resultado por evento. O trae el [comoResultado] aceptado; o un rechazo. */
@Serializable
data class ResultadoEvento(
    @SerialName("id_cliente") val idCliente: String,
    val estado: String,
    val id: String? = null,
    val tipo: String? = null,
    @SerialName("ocurrido_en") val ocurridoEn: String? = null,
    val seq: Long? = null,
    val hash: String? = null,
    @SerialName("hash_corto") val hashCorto: String? = null,
    val banderas: List<String> = emptyList(),
    val status: Int? = null,
    val codigo: String? = null,
    val detalle: String? = null,
) {
    /** Aceptado si quedó registrado o ya existía (idempotente). */
    val aceptada: Boolean get() = estado == "registrada" || estado == "duplicada"

    /** Convierte a [ResultadoChecada] si fue aceptado y trae los campos atestiguados completos. */
    fun comoResultado(): ResultadoChecada? =
        if (aceptada && id != null && tipo != null && ocurridoEn != null && seq != null && hash != null) {
            // The null checks above let these properties pass as non-null. Without hash_corto,
            // hashCorto is the hash's first 8 characters ("abcdef0123" gives "abcdef01"), or the
            // whole hash if it is shorter.
            ResultadoChecada(
                idCliente = idCliente,
                estado = estado,
                id = id,
                tipo = tipo,
                ocurridoEn = ocurridoEn,
                seq = seq,
                hash = hash,
                hashCorto = hashCorto ?: hash.take(8),
                banderas = banderas,
            )
        } else null
}
