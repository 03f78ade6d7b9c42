/*
 * Exposes the platform clock's ahoraEpochMs as a plain () -> Long supplier.
 */
package mx.com.cyvelio.nucleo

import mx.com.cyvelio.nucleo.reloj.RelojPlataforma

internal class NucleoKioscoReloj(private val receiver: RelojPlataforma) : () -> Long {
  override fun invoke(): Long = receiver.ahoraEpochMs()
}
