/*
 * Turns a list position into a key by applying the key function to the ItemAclaracion at that
 * index.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.api.ItemAclaracion

class ItemsClaveAclaracion(
    private val key: (ItemAclaracion) -> Any,
    private val items: List<ItemAclaracion>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
