/*
 * Converts between epoch milliseconds and ISO-8601 UTC text ending in Z using only integer day
 * arithmetic, with no time-zone or calendar library. formatear splits an instant into whole days
 * and milliseconds within the day, turns the days into a civil date through civilDesdeDias, and
 * always prints milliseconds. parsear checks the text against a regex and the calendar ranges,
 * then maps the date back through diasDesdeCivil. The two day conversions are inverses, so
 * reformatting a parsed value gives the normalized form: 1970-01-01T00:00:00Z parses to 0 and
 * formats back as 1970-01-01T00:00:00.000Z.
 */
package mx.com.cyvelio.nucleo.reloj

/**
 * Parseo y formateo ISO-8601 UTC con zona terminada en `Z`. Las conversiones
 * civiles son el algoritmo estándar días-desde-época, sin calendario
 * locale-aware.
 */
internal object IsoUtc {
    private const val DIA_MS = 24L * 60L * 60L * 1_000L

    // AAAA-MM-DDTHH:MM:SS[.fracción]Z  (zona UTC "Z" obligatoria).
    private val FORMATO = Regex(
        """^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,9}))?Z$"""
    )

    /** Epoch-ms UTC -> texto ISO-8601 UTC terminado en Z con milisegundos. */
    fun formatear(epochMs: Long): String {
        // floorDiv and mod round toward negative infinity, so instants before the epoch still get
        // a millisecond-of-day between 0 and DIA_MS. For example, -1 gives day -1 and 86_399_999
        // ms, the last millisecond of the day before the epoch.
        val dias = epochMs.floorDiv(DIA_MS)
        val msDia = epochMs.mod(DIA_MS)
        val (y, mes, d) = civilDesdeDias(dias)
        // Only four-digit years are printed, which matches what parsear accepts; any other year
        // throws IllegalArgumentException.
        require(y in 0..9999) { "Año fuera de rango: $y" }
        val h = msDia / 3_600_000L
        val mi = (msDia / 60_000L) % 60L
        val s = (msDia / 1_000L) % 60L
        val ms = msDia % 1_000L
        return buildString(24) {
            append(y.toString().padStart(4, '0')).append('-')
            append(d2(mes)).append('-').append(d2(d)).append('T')
            append(d2(h.toInt())).append(':')
            append(d2(mi.toInt())).append(':')
            append(d2(s.toInt())).append('.')
            append(ms.toString().padStart(3, '0')).append('Z')
        }
    }

    /** Texto ISO-8601 UTC (con Z) -> epoch-ms UTC; null si el formato no coincide. */
    fun parsear(texto: String): Long? {
        // Text that does not match exactly returns null instead of throwing, including an offset
        // other than Z or missing seconds.
        val m = FORMATO.matchEntire(texto) ?: return null
        val (yS, moS, dS, hS, miS, sS, fS) = m.destructured
        val y = yS.toLong()
        val mes = moS.toInt()
        val d = dS.toInt()
        val h = hS.toInt()
        val mi = miS.toInt()
        val s = sS.toInt()
        // The optional fraction is padded or cut to three digits, so .5 becomes 500 ms and .123456
        // becomes 123; digits past milliseconds are dropped, not rounded.
        val ms = if (fS.isEmpty()) 0 else fS.padEnd(3, '0').take(3).toInt()
        // The regex only ensures two digits per field, so calendar ranges are checked here. A
        // February 29 in a non-leap year is rejected, and so are hour 24 and second 60.
        if (mes !in 1..12 || d !in 1..diasDelMes(y, mes) || h > 23 || mi > 59 || s > 59) return null
        val dias = diasDesdeCivil(y, mes, d)
        return dias * DIA_MS + h * 3_600_000L + mi * 60_000L + s * 1_000L + ms
    }

    private fun d2(n: Int): String = n.toString().padStart(2, '0')

    private fun bisiesto(y: Long): Boolean = (y % 4 == 0L && y % 100 != 0L) || (y % 400 == 0L)

    private fun diasDelMes(y: Long, mes: Int): Int = when (mes) {
        2 -> if (bisiesto(y)) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

    /** Días desde la época (1970-01-01) de una fecha civil UTC. */
    private fun diasDesdeCivil(anio: Long, mes: Int, dia: Int): Long {
        // January and February count as the end of the previous year, which puts the leap day last
        // in the shifted year. For 1970-01-01: y is 1969, era 4, yoe 369, doy 306 and doe 135080,
        // so the result is 0.
        val y = if (mes <= 2) anio - 1 else anio
        // Floor division for negative years keeps yoe non-negative.
        val era = if (y >= 0) y / 400 else (y - 399) / 400
        val yoe = y - era * 400                                  // [0, 399]
        val doy = (153 * (if (mes > 2) mes - 3 else mes + 9) + 2) / 5 + dia - 1 // [0, 365]
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy          // [0, 146096]
        return era * 146097 + doe - 719468
    }

    /** Fecha civil UTC desde días desde la época (algoritmo inverso). */
    private fun civilDesdeDias(dias: Long): Triple<Long, Int, Int> {
        // This reverses diasDesdeCivil. Day 0 gives z 719468, era 4, doe 135080, yoe 369, doy 306
        // and mp 10, so day 1, month 1 and year 1969 + 1 = 1970.
        val z = dias + 719468
        val era = if (z >= 0) z / 146097 else (z - 146096) / 146097
        val doe = z - era * 146097                               // [0, 146096]
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365 // [0, 399]
        val y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)        // [0, 365]
        val mp = (5 * doy + 2) / 153                             // [0, 11]
        val d = (doy - (153 * mp + 2) / 5 + 1).toInt()           // [1, 31]
        // Values of mp from 0 to 9 map to March through December, and 10 and 11 map to January and
        // February, which belong to the next year.
        val mes = if (mp < 10) (mp + 3).toInt() else (mp - 9).toInt()
        val anio = y + if (mes <= 2) 1 else 0
        return Triple(anio, mes, d)
    }
}
