package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Respuesta del acceso por huella: las credenciales del usuario más su correo
 * y nombre.
 */
@Serializable
data class RespuestaAccesoHuella(
    val acceso: String,
    @SerialName("expira_en_s") val expiraEnS: Long = 900,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("empresa_id") val empresaId: String? = null,
    val rol: Rol? = null,
    val empresas: List<MembresiaEmpresa> = emptyList(),
    val email: String,
    val nombre: String? = null,
) {
    /** La parte de "sesión de usuario" de esta respuesta. */
    fun sesion(): RespuestaSesionUsuario = RespuestaSesionUsuario(
        acceso = acceso,
        expiraEnS = expiraEnS,
        refreshToken = refreshToken,
        empresaId = empresaId,
        rol = rol,
        empresas = empresas,
    )
}
