package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * El agregado para pintar el inicio del empleado: sus datos, su empresa, sus sucursales, su última
 * checada y los documentos legales que le faltan por firmar.
 */
@Serializable
public data class Yo(
    val empleado: EmpleadoYo,
    val empresa: EmpresaBreve,
    val sucursales: List<SucursalYo> = emptyList(),
    @SerialName("ultima_checada") val ultimaChecada: UltimaChecada? = null,
    @SerialName("documentos_pendientes") val documentosPendientes: List<DocumentoLegal> = emptyList(),
)
