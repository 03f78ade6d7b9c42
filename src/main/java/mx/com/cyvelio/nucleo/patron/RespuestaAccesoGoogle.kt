package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Respuesta del acceso con Google.
 *
 * `cuentaNueva` indica si la cuenta se acaba de crear.
 */
@Serializable
public data class RespuestaAccesoGoogle(
    val acceso: String,
    @SerialName("expira_en_s") val expiraEnS: Long = 900L,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("empresa_id") val empresaId: String? = null,
    val rol: Rol? = null,
    val empresas: List<MembresiaEmpresa> = emptyList(),
    val email: String,
    val nombre: String? = null,
    @SerialName("cuenta_nueva") val cuentaNueva: Boolean = false,
) {
    // Vista de la sesión sin los datos de perfil (email, nombre, cuentaNueva)
    public fun sesion(): RespuestaSesionUsuario = RespuestaSesionUsuario(
        acceso = acceso,
        expiraEnS = expiraEnS,
        refreshToken = refreshToken,
        empresaId = empresaId,
        rol = rol,
        empresas = empresas,
    )
}
