/*
 * Adapts the platform clock's ahoraEpochMs to a () -> Long, read on every invocation.
 */
package mx.com.cyvelio.nucleo

import mx.com.cyvelio.nucleo.reloj.RelojPlataforma

internal class NucleoSincronizadorReloj(private val receiver: RelojPlataforma) : () -> Long {
  override fun invoke(): Long = receiver.ahoraEpochMs()
}
