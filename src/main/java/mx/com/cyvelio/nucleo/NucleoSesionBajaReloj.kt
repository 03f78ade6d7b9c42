/*
 * Exposes the platform clock's ahoraEpochMs as a () -> Long function value.
 */
package mx.com.cyvelio.nucleo

import mx.com.cyvelio.nucleo.reloj.RelojPlataforma

internal class NucleoSesionBajaReloj(private val receiver: RelojPlataforma) : () -> Long {
  override fun invoke(): Long = receiver.ahoraEpochMs()
}
