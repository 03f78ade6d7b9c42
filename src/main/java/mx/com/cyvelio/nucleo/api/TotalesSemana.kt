package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Totales de la semana del empleado; las cifras ausentes valen cero. */
@Serializable
data class TotalesSemana(
    @SerialName("minutos_trabajados") val minutosTrabajados: Int = 0,
    @SerialName("minutos_extra") val minutosExtra: Int = 0,
    @SerialName("dias_trabajados") val diasTrabajados: Int = 0,
    val retardos: Int = 0,
    val faltas: Int = 0,
    @SerialName("sin_salidas") val sinSalidas: Int = 0,
    @SerialName("minutos_comida") val minutosComida: Int = 0,
    @SerialName("minutos_sobre_maximo") val minutosSobreMaximo: Int = 0,
    @SerialName("minutos_dobles") val minutosDobles: Int = 0,
    @SerialName("minutos_triples") val minutosTriples: Int = 0,
    @SerialName("reglas_por_confirmar") val reglasPorConfirmar: Boolean = false,
)
