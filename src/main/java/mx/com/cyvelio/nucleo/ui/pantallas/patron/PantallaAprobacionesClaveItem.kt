/*
 * Adapts an item-level key function to a row index. An index outside `items` makes `items[i]`
 * throw.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

// Clave de la fila `i`: aplica `key` al elemento en esa posición.
class PantallaAprobacionesClaveItem(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
