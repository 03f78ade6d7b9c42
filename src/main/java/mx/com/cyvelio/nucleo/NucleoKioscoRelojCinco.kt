/*
 * Turns the platform clock's epoch milliseconds into a () -> Long function value.
 */
package mx.com.cyvelio.nucleo

import mx.com.cyvelio.nucleo.reloj.RelojPlataforma

internal class NucleoKioscoRelojCinco(private val receiver: RelojPlataforma) : () -> Long {
  override fun invoke(): Long = receiver.ahoraEpochMs()
}
