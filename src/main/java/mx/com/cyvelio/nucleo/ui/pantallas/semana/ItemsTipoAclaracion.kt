/*
 * Turns a list position into a content type by applying the given function to the ItemAclaracion
 * at that index, which may yield null.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.api.ItemAclaracion

class ItemsTipoAclaracion(
    private val contentType: (ItemAclaracion) -> Any?,
    private val items: List<ItemAclaracion>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
