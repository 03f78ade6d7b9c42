/*
 * Serializable body holding a folio, a type and desde/hasta strings, with two optional fields.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CuerpoIncapacidad(
    val folio: String,
    val tipo: String,
    val desde: String,
    val hasta: String,
    @SerialName("foto_sha256") @EncodeDefault(EncodeDefault.Mode.NEVER) val fotoSha256: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val comentario: String? = null,
)
