/*
 * Turns an index into a key: the index selects the element from items and key maps it. An index
 * outside items throws.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

/** Clave del elemento en la posición `i` de [items]. */
class ClaveItems(private val key: ((Any) -> Any), private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
