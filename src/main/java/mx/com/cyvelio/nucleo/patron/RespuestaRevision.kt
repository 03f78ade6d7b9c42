/*
 * Holds one decoded review record, mapping the reply's snake_case keys onto camelCase properties
 * through SerialName.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any key is missing.
 */
@Serializable
data class RespuestaRevision(
    val id: String,
    @SerialName("evento_ref_id") val eventoRefId: String,
    val decision: String,
    val nota: String,
    val seq: Long,
    @SerialName("ocurrido_en") val ocurridoEn: String,
    @SerialName("hash_corto") val hashCorto: String,
)
