package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Re-link limitado en tiempo de un documento.
 */
@Serializable
public data class UrlDocumento(
    val url: String,
    @SerialName("expira_en") val expiraEn: String? = null,
    val verificado: Boolean = false,
)
