/*
 * Adapts an item-level content-type function to a row index. An index outside `items` throws
 * IndexOutOfBoundsException.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

// Tipo de contenido de la fila `i`: aplica `contentType` al elemento en esa posición.
class PantallaAprobacionesTipoItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
