/*
 * A single shared instance that ignores its argument and always returns null.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

object ItemsClaveNula : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null
}
