/*
 * Maps a list index to the key of the item there.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

class ClaveItems(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(p1: Int): Any? = (key(items[p1]))
}
