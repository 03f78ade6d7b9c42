/*
 * Serializable invitation with a link, a WhatsApp URL and an expiry string, the latter two under
 * snake_case keys.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Invitacion(
    val enlace: String,
    @SerialName("url_whatsapp") val urlWhatsapp: String,
    @SerialName("expira_en") val expiraEn: String,
)
