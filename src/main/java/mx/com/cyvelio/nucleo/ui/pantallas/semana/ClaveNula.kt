/*
 * As an object, one shared instance serves every caller, and any argument, including null, is
 * ignored.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.semana

/** Devuelve `null` para cualquier elemento. */
object ClaveNula : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
