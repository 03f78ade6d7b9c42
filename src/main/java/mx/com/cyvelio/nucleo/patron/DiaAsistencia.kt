package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Un día del patrón de asistencia.
 *
 * - [primeraEntrada]/[ultimaSalida]: null si no se informan.
 * - [banderas]: vacía por defecto.
 */
@Serializable
data class DiaAsistencia(
    val fecha: String,
    val programado: Boolean = false,
    @SerialName("inicio_programado") val inicioProgramado: String? = null,
    @SerialName("fin_programado") val finProgramado: String? = null,
    @SerialName("minutos_programados") val minutosProgramados: Int? = null,
    @SerialName("primera_entrada") val primeraEntrada: String? = null,
    @SerialName("ultima_salida") val ultimaSalida: String? = null,
    @SerialName("minutos_trabajados") val minutosTrabajados: Int = 0,
    @SerialName("minutos_comida") val minutosComida: Int = 0,
    @SerialName("minutos_retardo") val minutosRetardo: Int = 0,
    @SerialName("minutos_extra") val minutosExtra: Int = 0,
    val falta: Boolean = false,
    @SerialName("sin_salida") val sinSalida: Boolean = false,
    @SerialName("jornada_abierta") val jornadaAbierta: Boolean = false,
    val banderas: List<String> = emptyList(),
)
