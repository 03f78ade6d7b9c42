/*
 * Exposes the platform clock's ahoraEpochMs as a () -> Long, read on each call.
 */
package mx.com.cyvelio.nucleo

import mx.com.cyvelio.nucleo.reloj.RelojPlataforma

internal class NucleoRostroReloj(private val receiver: RelojPlataforma) : () -> Long {
  override fun invoke(): Long = receiver.ahoraEpochMs()
}
