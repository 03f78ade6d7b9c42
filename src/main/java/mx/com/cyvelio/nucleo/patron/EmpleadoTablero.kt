/*
 * Holds one employee's attendance summary for a single date as a serializable value, mapping the
 * multi-word Kotlin properties to snake_case JSON keys; dates and times stay unparsed strings.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only empleado, fecha and estado lack defaults, so decoding fails without those keys, while any
 * other absent key becomes null, zero, false or an empty list.
 */
@Serializable
data class EmpleadoTablero(
    val empleado: EmpleadoRef,
    val fecha: String,
    val estado: String,
    val programado: Boolean = false,
    @SerialName("inicio_programado") val inicioProgramado: String? = null,
    @SerialName("fin_programado") val finProgramado: String? = null,
    @SerialName("primera_entrada") val primeraEntrada: String? = null,
    @SerialName("ultima_salida") val ultimaSalida: String? = null,
    @SerialName("minutos_trabajados") val minutosTrabajados: Int = 0,
    @SerialName("minutos_retardo") val minutosRetardo: Int = 0,
    val falta: Boolean = false,
    @SerialName("sin_salida") val sinSalida: Boolean = false,
    @SerialName("en_jornada_desde") val enJornadaDesde: String? = null,
    @SerialName("ultima_checada") val ultimaChecada: UltimaChecadaTablero? = null,
    val banderas: List<String> = emptyList(),
)
