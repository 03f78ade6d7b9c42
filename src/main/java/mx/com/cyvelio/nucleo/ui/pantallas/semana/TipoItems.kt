/*
 * Mirrors ClaveItems for content types: the index selects the element and contentType maps it.
 * Null elements and null results pass through.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

/** Tipo de contenido del elemento en la posición `i` de [items]. */
class TipoItems(private val contentType: ((Any?) -> Any?), private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
