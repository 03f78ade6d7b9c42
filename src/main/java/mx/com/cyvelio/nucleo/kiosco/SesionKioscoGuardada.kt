package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.api.EmpresaBreve

/**
 * Sesion de kiosco persistida.
 */
@Serializable
data class SesionKioscoGuardada(
    val acceso: String?,
    @SerialName("acceso_expira_ms") val accesoExpiraMs: Long,
    @SerialName("refresh_token") val refreshToken: String?,
    @SerialName("dispositivo_id") val dispositivoId: String,
    val kiosco: KioscoRef,
    @SerialName("secreto_qr") val secretoQr: String,
    val qr: FormatoQr,
    val sucursal: SucursalKiosco,
    val empresa: EmpresaBreve,
    val revocado: Boolean = false,
    @SerialName("sesion_terminada") val sesionTerminada: Boolean = false,
)
