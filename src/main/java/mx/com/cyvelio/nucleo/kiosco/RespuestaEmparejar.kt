/*
 * Serializable record bundling access and refresh tokens, device id, kiosk, QR secret and format,
 * branch and company.
 */
package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.api.EmpresaBreve

/**
 * Snake_case JSON keys map via SerialName; absent expira_en_s decodes as 900 and absent qr as
 * default FormatoQr, while other fields are required.
 */
@Serializable
data class RespuestaEmparejar(
    val acceso: String,
    @SerialName("expira_en_s") val expiraEnS: Long = 900,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("dispositivo_id") val dispositivoId: String,
    val kiosco: KioscoRef,
    @SerialName("secreto_qr") val secretoQr: String,
    val qr: FormatoQr = FormatoQr(),
    val sucursal: SucursalKiosco,
    val empresa: EmpresaBreve,
)
