package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * El resultado de crear una solicitud: empareja la [Ausencia]
 * resultante con su [Solicitud] y la lista de [DiaExcluido].
 */
@Serializable
data class ResultadoCreacion(
    val ausencia: Ausencia,
    val solicitud: Solicitud,
    val excluidos: List<DiaExcluido> = emptyList(),
    /**
     * `true` cuando la creación se hizo sin horario del empleado.
     */
    @SerialName("sin_horario")
    val sinHorario: Boolean = false,
)
