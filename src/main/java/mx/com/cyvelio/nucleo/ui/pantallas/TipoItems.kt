/*
 * Maps a list index to the content type of that item.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

class TipoItems(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(p1: Int): Any? = (contentType(items[p1]))
}
