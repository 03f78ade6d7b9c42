/*
 * Turns a per-employee content-type function into an index lookup over items; unlike the key
 * lookup, its result may be null.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.patron.Empleado

private class PantallaEmpleadosItemsContentTypeLookup(
    private val contentType: (Empleado) -> Any?,
    private val items: List<Empleado>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
