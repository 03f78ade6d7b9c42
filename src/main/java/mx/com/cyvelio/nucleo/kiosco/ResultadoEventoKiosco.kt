/*
 * Models the API's reply to a kiosk clock-in event, read from JSON. Accepted replies with a
 * complete record become a ResultadoChecada, while retry and block fields stay only here.
 */
package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.api.ResultadoChecada

/** Respuesta del API a un evento de checada enviado desde el kiosco. */
@Serializable data class ResultadoEventoKiosco(
    @SerialName("id_cliente") val idCliente: String,
    val estado: String,
    val id: String? = null, val tipo: String? = null,
    @SerialName("ocurrido_en") val ocurridoEn: String? = null,
    val seq: Long? = null, val hash: String? = null,
    @SerialName("hash_corto") val hashCorto: String? = null,
    val banderas: List<String> = emptyList(), val status: Int? = null,
    val codigo: String? = null, val detalle: String? = null,
    @SerialName("bloqueado_hasta") val bloqueadoHasta: String? = null,
    @SerialName("reintentar_en_s") val reintentarEnS: Long? = null,
    @SerialName("intentos_restantes") val intentosRestantes: Int? = null,
) {
    /**
     * Both "registrada" and "duplicada" count as accepted; every other estado is a rejection.
     */
    val aceptada get() = estado == "registrada" || estado == "duplicada"
    /**
     * Yields null unless the reply is accepted and id, tipo, ocurridoEn, seq and hash are all
     * present.
     */
    fun comoResultado(): ResultadoChecada? = if (aceptada && id != null &&
        tipo != null && ocurridoEn != null && seq != null && hash != null)
        /**
         * A missing hashCorto falls back to the first 8 characters of hash.
         */
        ResultadoChecada(idCliente, estado, id, tipo, ocurridoEn, seq, hash,
            hashCorto ?: hash.take(8), banderas) else null
}
