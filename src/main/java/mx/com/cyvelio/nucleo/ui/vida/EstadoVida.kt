/*
 * States of the liveness check, advanced by MaquinaPruebaVida.siguiente. Times are fotograma
 * milliseconds. Once the state is GuardandoFoto, Lista or Fallida, siguiente returns it unchanged.
 */
package mx.com.cyvelio.nucleo.ui.vida

sealed interface EstadoVida {
    data object Iniciando : EstadoVida
    data class Buscando(val desdeMs: Long) : EstadoVida
    data class EnReto(
        val reto: Reto,
        val inicioMs: Long,
        val transcurridoMs: Long = 0L,
        val ojosCerrados: Boolean = false,
    ) : EstadoVida
    data class EsperandoFoto(val desdeMs: Long) : EstadoVida
    data object GuardandoFoto : EstadoVida
    class Lista(val jpeg: ByteArray) : EstadoVida
    data class Fallida(val motivo: MotivoFalla) : EstadoVida
}
