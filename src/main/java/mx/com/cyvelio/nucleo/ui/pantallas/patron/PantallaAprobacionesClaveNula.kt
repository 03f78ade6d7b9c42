/*
 * Key function that ignores its argument, so every item receives the same null key.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

// Devuelve `null` para cualquier elemento.
object PantallaAprobacionesClaveNula : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
