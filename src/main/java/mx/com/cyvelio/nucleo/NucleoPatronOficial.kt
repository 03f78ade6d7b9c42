/*
 * Adapts Nucleo's ahoraOficialMs to a () -> Long value, read on each call.
 */
package mx.com.cyvelio.nucleo

internal class NucleoPatronOficial(private val receiver: Nucleo) : () -> Long {
  override fun invoke(): Long = receiver.ahoraOficialMs()
}
