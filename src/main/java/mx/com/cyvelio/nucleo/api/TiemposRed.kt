/*
 * Groups three network timeouts in milliseconds, defaulting to ten, twenty and thirty seconds.
 */
package mx.com.cyvelio.nucleo.api

data class TiemposRed(
    val conexionMs: Long = 10_000L,
    val peticionMs: Long = 20_000L,
    val subidaFotoMs: Long = 30_000L,
)
