package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sesión persistida de Patrón. El token de acceso se guarda junto con su vencimiento en
 * milisegundos.
 */
@Serializable
data class SesionPatronGuardada(
    val acceso: String?,
    @SerialName("acceso_expira_ms") val accesoExpiraMs: Long,
    @SerialName("refresh_token") val refreshToken: String?,
    val email: String,
    val nombre: String? = null,
    @SerialName("empresa_id") val empresaId: String? = null,
    val rol: Rol? = null,
    val empresas: List<MembresiaEmpresa> = emptyList(),
) {
    /** La empresa a la que actualmente apunta la sesión. */
    val empresa: MembresiaEmpresa?
        get() = empresas.firstOrNull { it.empresaId == empresaId }
}
