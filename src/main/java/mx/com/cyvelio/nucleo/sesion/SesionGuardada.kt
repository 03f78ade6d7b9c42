package mx.com.cyvelio.nucleo.sesion

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.api.EmpleadoBreve
import mx.com.cyvelio.nucleo.api.EmpresaBreve

/** La sesión persistida entre ejecuciones: tokens + identidad mínima (snapshot). */
@Serializable
data class SesionGuardada(
    val acceso: String?,
    @SerialName("acceso_expira_ms") val accesoExpiraMs: Long,
    @SerialName("refresh_token") val refreshToken: String?,
    @SerialName("dispositivo_id") val dispositivoId: String,
    val empleado: EmpleadoBreve,
    val empresa: EmpresaBreve,
)
