/*
 * Formats instants and calendar dates as the Spanish text the screens show: the hour in 12- or
 * 24-hour form, "a las" phrases, long and short dates, week ranges and when a copy was saved.
 * Names of days and months are written out here, so the text does not depend on the device's
 * locale. fechaLocal and zonaHoraria turn epoch milliseconds and zone ids into the values the
 * formats take; both are also callable as extensions.
 */
package mx.com.cyvelio.nucleo.ui.textos

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.ui.modelos.patron.ZonasMx
import kotlin.time.Instant

/** La fecha del calendario de [epochMs] en la [zona] dada. */
fun fechaLocal(epochMs: Long, zona: TimeZone): LocalDate = fechaHoraLocal(epochMs, zona).date

@JvmName("fechaLocalDe")
fun Long.fechaLocal(zona: TimeZone): LocalDate = fechaLocal(this, zona)

/** La zona de [id]; si falta o no se conoce, la predeterminada ([ZonasMx.PREDETERMINADA]). */
fun zonaHoraria(id: String?): TimeZone =
    id?.let { runCatching { TimeZone.of(it) }.getOrNull() } ?: TimeZone.of(ZonasMx.PREDETERMINADA)

@JvmName("zonaHorariaDe")
fun String.zonaHoraria(): TimeZone = zonaHoraria(this)

private fun fechaHoraLocal(epochMs: Long, zona: TimeZone): LocalDateTime =
    Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(zona)

/** Los formatos de hora y fecha de las pantallas, en español. */
object Formatos {

    private val MESES = listOf(
        "enero", "febrero", "marzo", "abril", "mayo", "junio",
        "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre",
    )

    private val DIAS = listOf("lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo")

    /** "14:05" con 24 horas; "2:05 p.m." con 12. */
    fun hora(ms: Long, zona: TimeZone, formato24h: Boolean): String {
        val t = fechaHoraLocal(ms, zona)
        val min = t.minute.toString().padStart(2, '0')
        if (formato24h) return "${t.hour.toString().padStart(2, '0')}:$min"
        // 0 and 12 both read as 12: midnight is "12:00 a.m." and noon "12:00 p.m.".
        val h = if (t.hour % 12 == 0) 12 else t.hour % 12
        return "$h:$min ${if (t.hour < 12) "a.m." else "p.m."}"
    }

    /** "a las 14:05"; "a la 1:05 p.m." cuando la hora es la una. Siempre empieza con "a ". */
    fun aLas(ms: Long, zona: TimeZone, formato24h: Boolean): String {
        val h = hora(ms, zona, formato24h)
        return if (h.substringBefore(':').toInt() == 1) "a la $h" else "a las $h"
    }

    /** "3 de marzo a las 14:05". */
    fun fechaYHora(ms: Long, zona: TimeZone, formato24h: Boolean): String =
        "${diaYMes(fechaLocal(ms, zona))} ${aLas(ms, zona, formato24h)}"

    /**
     * Como [fechaYHora], desde un instante ISO-8601 UTC. Sin [zona] usa la predeterminada; un
     * texto que no se puede leer se devuelve tal cual.
     */
    fun fechaYHoraIso(iso: String, zona: TimeZone?, formato24h: Boolean): String =
        IsoUtc.parsear(iso)?.let { fechaYHora(it, zona ?: zonaHoraria(null), formato24h) } ?: iso

    /** "lunes 3 de marzo", en minúsculas. */
    fun fechaLarga(fecha: LocalDate): String = "${diaSemana(fecha)} ${diaYMes(fecha)}"

    /** "3 de marzo de 2025". */
    fun fechaConAnio(fecha: LocalDate): String = "${diaYMes(fecha)} de ${fecha.year}"

    /** "3 de marzo". */
    fun diaYMes(fecha: LocalDate): String = "${fecha.day} de ${MESES[fecha.month.number - 1]}"

    /** "lunes", en minúsculas. */
    fun diaSemana(fecha: LocalDate): String = DIAS[fecha.dayOfWeek.isoDayNumber - 1]

    /** "3 al 9 de marzo"; "24 de febrero al 2 de marzo"; con el año si la semana lo cruza. */
    fun rangoSemana(semana: Semana): String {
        val (desde, hasta) = semana.inicio to semana.fin
        return when {
            desde.year != hasta.year -> "${fechaConAnio(desde)} al ${fechaConAnio(hasta)}"
            desde.month == hasta.month -> "${desde.day} al ${diaYMes(hasta)}"
            else -> "${diaYMes(desde)} al ${diaYMes(hasta)}"
        }
    }

    /** Cuándo se guardó una copia: "hoy a las 14:05", "ayer a las 9:30 a.m." o "el 3 de marzo a las 14:05". */
    fun guardado(cuando: Long, hoy: LocalDate, zona: TimeZone, formato24h: Boolean): String {
        val dia = when (fechaLocal(cuando, zona)) {
            hoy -> "hoy"
            hoy.minus(1, DateTimeUnit.DAY) -> "ayer"
            else -> "el ${diaYMes(fechaLocal(cuando, zona))}"
        }
        return "$dia ${aLas(cuando, zona, formato24h)}"
    }
}
