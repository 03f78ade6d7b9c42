/*
 * Models one day of a personal weekly attendance summary for kotlinx.serialization: the scheduled
 * window and minutes, the first entry and last exit, minute tallies, status flags and that day's
 * punches, with snake_case keys mapped to camelCase properties.
 */
package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except fecha has a default, so a payload carrying only fecha still decodes;
 * schedule and entry times then stay null, tallies zero, flags false and lists empty.
 */
@Serializable
data class DiaSemanaYo(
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
    val checadas: List<ChecadaDiaYo> = emptyList(),
)
