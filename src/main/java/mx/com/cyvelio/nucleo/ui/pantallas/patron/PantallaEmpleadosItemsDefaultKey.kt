/*
 * Maps every item, including null, to null, so it supplies no key for any item.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

private object PantallaEmpleadosItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
