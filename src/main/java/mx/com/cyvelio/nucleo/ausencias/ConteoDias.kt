/*
 * Counts the days of a date range for an absence capture by walking it one day at a time and
 * keeping each skipped day with its reason. estimar checks rest days before holidays, so a holiday
 * on a rest day is recorded as a rest day with no name. naturales gets its count by arithmetic
 * instead.
 */
package mx.com.cyvelio.nucleo.ausencias

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus

/**
 * Conteo de días en la captura:
 * - [estimar]: con `naturales` cuenta todo día del rango; si no, excluye los
 *   días no laborables (descansos) y los festivos.
 * - [naturales]: diferencia entera de fechas + 1.
 */
object ConteoDias {

    /** ISO: lun=1..dom=7. */
    val SIN_HORARIO: Set<Int> = setOf(1, 2, 3, 4, 5, 6)

    fun estimar(
        desde: LocalDate,
        hasta: LocalDate,
        laborables: Set<Int>,
        festivos: Map<LocalDate, String>,
        naturales: Boolean,
    ): EstimacionDias {
        val excluidos = mutableListOf<DiaNoCuenta>()
        var dias = 0
        var d = desde
        // If hasta is before desde, the result is zero days and no exclusions.
        while (d <= hasta) {
            when {
                !naturales && d.dayOfWeek.isoDayNumber !in laborables ->
                    excluidos += DiaNoCuenta(d, null)   // descanso
                !naturales && festivos[d] != null ->
                    excluidos += DiaNoCuenta(d, festivos[d])
                else -> dias++
            }
            d = d.plus(1, DateTimeUnit.DAY)
        }
        return EstimacionDias(dias, excluidos)
    }

    /**
     * Equal dates give 1.
     */
    fun naturales(desde: LocalDate, hasta: LocalDate): Int =
        (hasta.toEpochDays() - desde.toEpochDays()).toInt() + 1
}
