/*
 * Computes retry delays that double with each previous attempt, capped at maximoMs and randomly
 * spread by variacion.
 */
package mx.com.cyvelio.nucleo.sincronizacion

import kotlin.random.Random

/** Backoff exponencial con jitter (topado). */
data class PoliticaReintentos(val baseMs: Long = 5_000, val maximoMs: Long = 15 * 60_000, val variacion: Double = 0.2, val aleatorio: Random = Random.Default) {
  fun esperaMs(intentosPrevios: Int): Long {
    // Clamping the shift to 0..20 bounds the multiplier at 2^20; e.g. 2 prior attempts give 5000·4
    // = 20000 ms.
    val exp = minOf(baseMs * (1L shl intentosPrevios.coerceIn(0, 20)), maximoMs)
    // Factor in [0.8, 1.2) by default, so 20000 ms becomes 16000–24000 ms.
    val jitter = 1.0 + (aleatorio.nextDouble() * 2 - 1) * variacion
    // Never below one second.
    return (exp * jitter).toLong().coerceAtLeast(1_000)
  }
}
