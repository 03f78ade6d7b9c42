/*
 * Turns a per-employee key function into an index lookup by reading items at that position, so an
 * out-of-range index throws.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.patron.Empleado

private class PantallaEmpleadosItemsKeyLookup(
    private val key: (Empleado) -> Any,
    private val items: List<Empleado>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
