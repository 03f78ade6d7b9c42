/*
 * Wraps a per-element content-type function as an index lambda; null results pass through, and
 * indexes outside the list throw.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

/** contentType por posición: aplica `valor` al elemento de la lista en ese índice. */
private class TipoElemento<T>(
    private val valor: (T) -> Any?,
    private val lista: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = valor(lista[index])
}
