/*
 * Key function that ignores its argument and always returns null.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

object ClaveNula : Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? = null
}
