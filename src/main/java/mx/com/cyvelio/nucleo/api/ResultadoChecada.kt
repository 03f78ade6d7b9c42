/*
 * Carries one check result as JSON through kotlinx.serialization, mapping snake_case keys onto the
 * camelCase properties.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only banderas may be absent from the JSON, which then decodes it as an empty list.
 */
@Serializable
data class ResultadoChecada(
    @SerialName("id_cliente") val idCliente: String,
    val estado: String,
    val id: String,
    val tipo: String,
    @SerialName("ocurrido_en") val ocurridoEn: String,
    val seq: Long,
    val hash: String,
    @SerialName("hash_corto") val hashCorto: String,
    val banderas: List<String> = emptyList(),
)
