package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/**
 * Un periodo anual de derecho a vacaciones, con el desglose de sus días.
 */
@Serializable
data class PeriodoVacaciones(
    val numero: Int,
    val inicio: String,
    val aniversario: String,
    val vence: String,
    val otorgados: Int = 0,
    val disfrutados: Int = 0,
    val programados: Int = 0,
    val pendientes: Int = 0,
    val anticipados: Int = 0,
    val vencidos: Int = 0,
    val disponibles: Int = 0,
    val estado: String = "vigente",
)
