/*
 * Wraps a per-element key function as an index-to-key lambda; indexes outside the list throw.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

/** Clave por posición: aplica `valor` al elemento de la lista en ese índice. */
private class ClaveElemento<T>(
    private val valor: (T) -> Any,
    private val lista: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = valor(lista[index])
}
