/*
 * Holds a user session reply for kotlinx.serialization, with snake_case JSON keys mapped to
 * properties.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only acceso is required; a missing expira_en_s decodes as 900.
 */
@Serializable
data class RespuestaSesionUsuario(
    val acceso: String,
    @SerialName("expira_en_s")
    val expiraEnS: Long = 900,
    @SerialName("refresh_token")
    val refreshToken: String? = null,
    @SerialName("empresa_id")
    val empresaId: String? = null,
    val rol: Rol? = null,
    val empresas: List<MembresiaEmpresa> = emptyList(),
)
