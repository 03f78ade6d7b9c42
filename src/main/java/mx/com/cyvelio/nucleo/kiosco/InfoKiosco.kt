/*
 * Describes a kiosk with its device, branch and company as serializable data.
 */
package mx.com.cyvelio.nucleo.kiosco

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import mx.com.cyvelio.nucleo.api.EmpresaBreve

/**
 * The JSON key dispositivo_id maps to dispositivoId.
 */
@Serializable
data class InfoKiosco(
    val kiosco: KioscoRef,
    @SerialName("dispositivo_id") val dispositivoId: String,
    val sucursal: SucursalKiosco,
    val empresa: EmpresaBreve,
)
