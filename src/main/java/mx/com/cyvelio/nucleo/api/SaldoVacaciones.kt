package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Saldo de vacaciones por periodos de aniversario. [proximo] es el siguiente aniversario.
 *
 * alcanza = disponibles + anticipo_disponible.
 */
@Serializable
data class SaldoVacaciones(
    val empleado: EmpleadoSolicitud,
    @SerialName("fecha_alta") val fechaAlta: String? = null,
    @SerialName("antiguedad_desde") val antiguedadDesde: String,
    @SerialName("antiguedad_estimada") val antiguedadEstimada: Boolean = false,
    @SerialName("anios_cumplidos") val aniosCumplidos: Int = 0,
    val hoy: String,
    @SerialName("zona_horaria") val zonaHoraria: String? = null,
    @SerialName("prima_vacacional_pct") val primaVacacionalPct: Double? = null,
    val politica: PoliticaVacaciones = PoliticaVacaciones(),
    val periodos: List<PeriodoVacaciones> = emptyList(),
    val totales: TotalesVacaciones = TotalesVacaciones(),
    val proximo: ProximoAniversario? = null,
    @SerialName("sin_saldo") val sinSaldo: Int = 0,
    @SerialName("por_confirmar") val porConfirmar: Boolean = true,
) {
    /** Cuántos días alcanzan ahora para pedir (disponibles más anticipo disponible). */
    val alcanza: Int get() = totales.disponibles + totales.anticipoDisponible
}
