package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Resumen semanal del patrón para un empleado. */
@Serializable
data class SemanaEmpleado(
    val empleado: EmpleadoRef,
    val calculado: Boolean = true,
    @SerialName("semana_inicio") val semanaInicio: String,
    @SerialName("semana_fin") val semanaFin: String,
    val estado: String = "pendiente",
    @SerialName("minutos_trabajados") val minutosTrabajados: Int = 0,
    @SerialName("minutos_extra") val minutosExtra: Int = 0,
    @SerialName("minutos_sobre_maximo") val minutosSobreMaximo: Int = 0,
    @SerialName("maximo_semanal_min") val maximoSemanalMin: Int? = null,
    @SerialName("minutos_dobles") val minutosDobles: Int = 0,
    @SerialName("minutos_triples") val minutosTriples: Int = 0,
    val retardos: Int = 0,
    val faltas: Int = 0,
    @SerialName("sin_salidas") val sinSalidas: Int = 0,
    @SerialName("dias_trabajados") val diasTrabajados: Int = 0,
    @SerialName("reglas_por_confirmar") val reglasPorConfirmar: Boolean = true,
)
