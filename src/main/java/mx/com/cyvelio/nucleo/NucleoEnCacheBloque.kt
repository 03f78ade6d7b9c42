/*
 * Wraps a synchronous block as a suspending function, and the scope argument is ignored.
 */
package mx.com.cyvelio.nucleo

import kotlinx.coroutines.CoroutineScope

internal class NucleoEnCacheBloque(private val bloque: () -> Any?) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(alcance: CoroutineScope): Any? = bloque()
}
