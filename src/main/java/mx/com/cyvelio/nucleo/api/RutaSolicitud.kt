package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ruta de aprobación que seguiría una solicitud del empleado. */
@Serializable
data class RutaSolicitud(
    @SerialName("aprobacion_automatica") val aprobacionAutomatica: Boolean = false,
    @SerialName("sin_aprobador") val sinAprobador: Boolean = false,
    val niveles: List<NivelRuta> = emptyList(),
)
