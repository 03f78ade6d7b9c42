/*
 * Models a seven-day span anchored at a local date and a time zone, deriving its epoch-millisecond
 * bounds on every access. de snaps a timestamp back to its Monday, and anterior and siguiente step
 * by whole weeks.
 */
package mx.com.cyvelio.nucleo.ui.textos

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * Semana de siete días que empieza en [inicio] (un lunes, si se crea con [Companion.de]),
 * calculada en la zona [zona]. El rango en milisegundos va de [desdeMs] (incluido) a
 * [hastaMs] (excluido).
 */
public data class Semana(val inicio: LocalDate, val zona: TimeZone) {
    val fin: LocalDate get() = inicio.plus(6, DateTimeUnit.DAY)
    val desdeMs: Long get() = inicio.atStartOfDayIn(zona).toEpochMilliseconds()
    /**
     * Taken from the start of the eighth day rather than adding a fixed 7×24 hours, so a week
     * crossing a daylight-saving change keeps its real length.
     */
    val hastaMs: Long get() = inicio.plus(7, DateTimeUnit.DAY).atStartOfDayIn(zona).toEpochMilliseconds()

    fun anterior() = Semana(inicio.minus(7, DateTimeUnit.DAY), zona)
    fun siguiente() = Semana(inicio.plus(7, DateTimeUnit.DAY), zona)
    /**
     * Half-open, so the first millisecond of the following week belongs only to siguiente().
     */
    fun contiene(epochMs: Long) = epochMs in desdeMs until hastaMs
    val dias: List<LocalDate> get() = (0..6).map { inicio.plus(it, DateTimeUnit.DAY) }

    companion object {
        /** Semana (lunes–domingo) que contiene [epochMs] en la [zona] dada. */
        fun de(epochMs: Long, zona: TimeZone): Semana {
            val hoy = fechaLocal(epochMs, zona)
            // isoDayNumber runs from 1 for Monday to 7 for Sunday, so a Wednesday (3) steps back 2
            // days and a Sunday (7) steps back 6.
            return Semana(hoy.minus(hoy.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY), zona)
        }
    }
}
