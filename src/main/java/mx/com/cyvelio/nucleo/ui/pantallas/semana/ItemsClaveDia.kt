/*
 * Turns a list position into a key by applying the key function to the DiaSemanaYo at that index.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

import mx.com.cyvelio.nucleo.api.DiaSemanaYo

class ItemsClaveDia(
    private val key: (DiaSemanaYo) -> Any,
    private val items: List<DiaSemanaYo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
