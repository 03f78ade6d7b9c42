/*
 * Holds one review of an alert as serializable data; only id and revisadoEn must be present, while
 * decision and nota default to null.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RevisionAlerta(
    val id: String,
    val decision: String? = null,
    val nota: String? = null,
    @SerialName("revisado_en") val revisadoEn: String
)
