/*
 * Serializable body carrying a decision string; comentario and nivel are left out of the encoded
 * output while null.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class CuerpoDecidir(
    val decision: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val comentario: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val nivel: Int? = null,
)
