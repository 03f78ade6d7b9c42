/*
 * Adapts the platform clock's epoch milliseconds to a plain () -> Long supplier.
 */
package mx.com.cyvelio.nucleo

import mx.com.cyvelio.nucleo.reloj.RelojPlataforma

internal class NucleoSesionReloj(private val receiver: RelojPlataforma) : () -> Long {
  override fun invoke(): Long = receiver.ahoraEpochMs()
}
