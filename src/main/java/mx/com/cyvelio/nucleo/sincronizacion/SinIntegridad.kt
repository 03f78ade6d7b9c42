/*
 * No-op provider: obtener always returns null, and activation keeps the default null.
 */
package mx.com.cyvelio.nucleo.sincronizacion

import mx.com.cyvelio.nucleo.api.Integridad

/** Sin atestación: nunca se “inventa”. */
object SinIntegridad : ProveedorIntegridad {
  override suspend fun obtener(bytesFirmados: ByteArray): Integridad? = null
}
