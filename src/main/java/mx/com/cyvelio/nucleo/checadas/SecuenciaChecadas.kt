/*
 * Decides which stamp type may be recorded next, using only the last stamp and the current time.
 * evaluar combines the rules in one place: it ignores a last stamp older than 16 h and takes the
 * successors from siguientes. It then empties them during the 8 h closed shift after a SALIDA, or
 * during the 5 min wait after any other stamp. The other helpers rerun evaluar and return a single
 * field of its result, and aPartirDeMs rounds a deadline up to a whole minute.
 */
package mx.com.cyvelio.nucleo.checadas

import mx.com.cyvelio.nucleo.api.TipoChecada

/**
 * ¿Qué sello sigue?, ¿se acabó el turno?, ¿separó lo bastante?
 *
 * Función pura: recibe el último sello y el instante actual, y no lee el teléfono, ni la red,
 * ni el disco.
 */
object SecuenciaChecadas {

    /** Espera entre sellos consecutivos: 5 min. */
    const val ESPERA_MINIMA_MS: Long = 5 * 60_000L

    /** Tras una salida, no se permite otro sello durante 8 h. */
    const val TURNO_CERRADO_MS: Long = 8 * 60 * 60_000L

    /** Vigencia del último sello: 16 h. Pasada, se trata como si no hubiera historial. */
    const val VIGENCIA_ULTIMA_MS: Long = 16 * 60 * 60_000L

    /**
     * Used only by aPartirDeMs: a hastaMs of 125_000 becomes (125_000 + 59_999) / 60_000 * 60_000
     * = 180_000, while 120_000 stays 120_000.
     */
    private const val MINUTO_MS = 60_000L

    /**
     * El ciclo del día:
     *
     *     ∅ / salida             → entrada
     *     entrada / fin_comida   → salida, inicio_comida
     *     inicio_comida          → fin_comida, salida
     */
    fun siguientes(tipo: TipoChecada?): List<TipoChecada> = when (tipo) {
        null, TipoChecada.SALIDA -> listOf(TipoChecada.ENTRADA)
        // FIN_COMIDA leads to the same options as ENTRADA, so a second lunch may start after the
        // first one ends.
        TipoChecada.ENTRADA, TipoChecada.FIN_COMIDA -> listOf(TipoChecada.SALIDA, TipoChecada.INICIO_COMIDA)
        // During lunch, another INICIO_COMIDA is never offered.
        TipoChecada.INICIO_COMIDA -> listOf(TipoChecada.FIN_COMIDA, TipoChecada.SALIDA)
    }

    /** Qué puede hacerse ahora, restringido por la vigencia del último sello. */
    fun evaluar(tipo: TipoChecada?, instanteMs: Long?, ahoraMs: Long): EstadoSecuencia {
        // A null instant yields null, and so does one at least 57_600_000 ms before ahoraMs,
        // because the comparison is strict. An instant later than ahoraMs gives a negative
        // difference and is kept.
        val ultimo = instanteMs?.takeIf { ahoraMs - it < VIGENCIA_ULTIMA_MS }

        // A type with no valid instant also resets the cycle, so it never restricts the options.
        return if (tipo == null || ultimo == null) {
            // Sin historial vigente: el ciclo empieza de nuevo.
            EstadoSecuencia(
                ultimoTipo = null,
                ultimoMs = null,
                permitidos = siguientes(null),
                esperaHastaMs = null,
                turnoCerradoHastaMs = null,
            )
        } else {
            // The branches below replace permitidos and at most one deadline field, so
            // esperaHastaMs and turnoCerradoHastaMs are never both set.
            val base = EstadoSecuencia(
                ultimoTipo = tipo,
                ultimoMs = ultimo,
                permitidos = siguientes(tipo),
                esperaHastaMs = null,
                turnoCerradoHastaMs = null,
            )
            if (tipo == TipoChecada.SALIDA) {
                val cerradoHasta = ultimo + TURNO_CERRADO_MS
                // A SALIDA at 0 ms still blocks everything at 28_799_999 ms and allows ENTRADA
                // from 28_800_000 ms.
                if (ahoraMs < cerradoHasta) {
                    base.copy(permitidos = emptyList(), turnoCerradoHastaMs = cerradoHasta)
                } else {
                    base
                }
            } else {
                // Any other stamp at 0 ms blocks until 300_000 ms, and the 5 min wait never lifts
                // earlier than that.
                val esperaHasta = ultimo + ESPERA_MINIMA_MS
                if (ahoraMs < esperaHasta) {
                    // An empty permitidos together with a deadline tells the caller why nothing is
                    // offered and until when.
                    base.copy(permitidos = emptyList(), esperaHastaMs = esperaHasta)
                } else {
                    base
                }
            }
        }
    }

    /** Último sello vigente para deducir la secuencia. */
    fun vigente(tipo: TipoChecada?, instanteMs: Long?, ahoraMs: Long): TipoChecada? =
        evaluar(tipo, instanteMs, ahoraMs).ultimoTipo

    /** Opciones habilitadas tras aplicar la vigencia del último sello. */
    fun permitidos(tipo: TipoChecada?, instanteMs: Long?, ahoraMs: Long): List<TipoChecada> =
        evaluar(tipo, instanteMs, ahoraMs).permitidos

    /** Hasta cuándo sigue cerrado el turno tras una salida, o null si no lo está. */
    fun turnoCerradoHastaMs(tipo: TipoChecada?, instanteMs: Long?, ahoraMs: Long): Long? =
        evaluar(tipo, instanteMs, ahoraMs).turnoCerradoHastaMs

    /** Hasta cuándo debe esperar antes de registrar otro sello, o null si no hay espera. */
    fun esperaHastaMs(tipo: TipoChecada?, instanteMs: Long?, ahoraMs: Long): Long? =
        evaluar(tipo, instanteMs, ahoraMs).esperaHastaMs

    /**
     * El **minuto** en que la espera de [hastaMs] ya deja sellar: redondea hacia arriba al
     * minuto completo.
     */
    fun aPartirDeMs(hastaMs: Long): Long = (hastaMs + MINUTO_MS - 1) / MINUTO_MS * MINUTO_MS
}
