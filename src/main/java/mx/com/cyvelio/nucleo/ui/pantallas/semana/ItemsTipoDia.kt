/*
 * Turns a list position into a content type by applying the given function to the DiaSemanaYo at
 * that index, which may yield null.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.api.DiaSemanaYo

class ItemsTipoDia(
    private val contentType: (DiaSemanaYo) -> Any?,
    private val items: List<DiaSemanaYo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
