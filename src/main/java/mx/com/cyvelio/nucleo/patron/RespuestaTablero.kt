package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snapshot del tablero.
 */
@Serializable
data class RespuestaTablero(
    val fecha: String,
    @SerialName("zona_horaria") val zonaHoraria: String,
    @SerialName("generado_en") val generadoEn: String,
    val resumen: ResumenTablero,
    val empleados: List<EmpleadoTablero> = emptyList(),
    val alertas: List<ItemChecada> = emptyList(),
    @SerialName("alertas_jornada") val alertasJornada: List<AlertaJornada> = emptyList(),
)
