/*
 * Validates and normalizes typed input: folio trims and uppercases, then accepts 1–40 letters,
 * digits or hyphens; hora turns loose time entries into 24-hour "HH:MM", which minutos expects.
 */
package mx.com.cyvelio.nucleo.ausencias

/** Formato ligero de lo que el usuario captura: folio y hora de una
 * ausencia o ajuste. */
object ValidacionAusencias {
    private val FOLIO = Regex("^[A-Za-z0-9-]{1,40}$")

    /** Recorta y pasa a mayúsculas el folio capturado. `null` si no parece
     * un folio (vacío, más de 40 caracteres o con caracteres raros). */
    fun folio(texto: String): String? {
        val limpio = texto.trim().uppercase()
        return limpio.takeIf { FOLIO.matches(it) }
    }

    /** Normaliza lo que el usuario teclea ("928", "9:28", "9.28",
     * "1730" -> "17:30") a "HH:MM" de 24 horas. `null` si no es una
     * hora válida. */
    fun hora(texto: String): String? {
        // Dots become colons so "9.28" takes the same path as "9:28"; empty input is rejected
        // before any regex work.
        var limpio = texto.trim().replace('.', ':')
        if (limpio.isEmpty()) return null
        // Sin separador y solo dígitos: los dos últimos son los minutos.
        if (':' !in limpio && limpio.length in 3..4 && limpio.all { it.isDigit() }) {
            limpio = limpio.dropLast(2) + ":" + limpio.takeLast(2)
        }
        val m = HORA.matchEntire(limpio) ?: return null
        val h = m.groupValues[1].toInt()
        // A missing minutes group, as in "17" or "9:", counts as zero, giving "17:00" and "09:00";
        // padding turns "9:28" into "09:28".
        val min = m.groupValues[2].ifEmpty { "0" }.toInt()
        return h.toString().padStart(2, '0') + ":" + min.toString().padStart(2, '0')
    }

    /** Minutos desde la medianoche de una hora ya normalizada por
     * [hora]. */
    fun minutos(hhmm: String): Int = hhmm.substring(0, 2).toInt() * 60 + hhmm.substring(3, 5).toInt()

    /**
     * Accepts hours 0–23 and minutes 00–59, so "24:00" or "9:60" makes hora return null.
     */
    private val HORA = Regex("^([01]?\\d|2[0-3]):?([0-5]\\d)?$")
}
