/*
 * Describes a registration-wait reply deserialized from JSON with snake_case keys and defaults,
 * which becomes a user session only after confirmation.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Respuesta de espera de registro; una vez confirmada trae los datos de la sesión. */
@Serializable
data class RespuestaEsperaRegistro(
    val estado: String,
    val acceso: String? = null,
    @SerialName("expira_en_s") val expiraEnS: Long = 900,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("empresa_id") val empresaId: String? = null,
    val rol: Rol? = null,
    val empresas: List<MembresiaEmpresa> = emptyList(),
    val email: String? = null,
) {
    /**
     * Yields a session only when estado is exactly "confirmado" and acceso is present;
     * "pendiente", or "confirmado" without acceso, gives null.
     */
    fun sesion(): RespuestaSesionUsuario? = if (estado == "confirmado" && acceso != null)
        /**
         * If expira_en_s was absent, the session gets the default 900.
         */
        RespuestaSesionUsuario(acceso, expiraEnS, refreshToken, empresaId, rol, empresas)
    else null
}
