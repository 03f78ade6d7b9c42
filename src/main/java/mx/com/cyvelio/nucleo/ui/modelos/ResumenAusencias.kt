package mx.com.cyvelio.nucleo.ui.modelos

import mx.com.cyvelio.nucleo.api.Ausencia
import mx.com.cyvelio.nucleo.api.Festivo
import mx.com.cyvelio.nucleo.api.SaldoVacaciones

/**
 * Vacaciones, festivos y permisos del empleado.
 *
 * @property saldo saldo de vacaciones; puede ser `null`.
 * @property proximosFestivos próximos días festivos.
 * @property porAutorizar permisos esperando autorización; puede ser `null`.
 * @property masPorAutorizar hay más permisos de los que se contaron.
 * @property proximas próximas ausencias del empleado.
 * @property hoy fecha de hoy; puede ser `null`.
 */
data class ResumenAusencias(
    val saldo: SaldoVacaciones? = null,
    val proximosFestivos: List<Festivo> = emptyList(),
    val porAutorizar: Int? = null,
    val masPorAutorizar: Boolean = false,
    val proximas: List<Ausencia> = emptyList(),
    val hoy: String? = null,
)
