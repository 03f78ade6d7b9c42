/*
 * A single shared instance that discards its argument and always yields null.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

object ItemsTipoNulo : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null
}
