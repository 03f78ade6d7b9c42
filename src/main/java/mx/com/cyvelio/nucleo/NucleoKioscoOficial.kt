/*
 * Exposes Nucleo's official time in milliseconds as a plain () -> Long supplier.
 */
package mx.com.cyvelio.nucleo

internal class NucleoKioscoOficial(private val receiver: Nucleo) : () -> Long {
  override fun invoke(): Long = receiver.ahoraOficialMs()
}
