/*
 * Holds org-chart screen state; each read of filas re-walks the tree depth-first from the roots,
 * skipping children of collapsed nodes.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.NodoOrganigrama
import mx.com.cyvelio.nucleo.patron.RespuestaOrganigrama

data class EstadoOrganigrama(
    val datos: RespuestaOrganigrama? = null,
    val incluirBajas: Boolean = false,
    val colapsados: Set<String> = emptySet(),
    val cargando: Boolean = false,
    val error: String? = null,
) {
    /** Filas visibles en orden de árbol: se omiten los descendientes de un nodo colapsado. */
    val filas: List<FilaOrganigrama>
        get() = buildList { datos?.nodos.orEmpty().forEach { agregar(it, 0) } }

    private fun MutableList<FilaOrganigrama>.agregar(nodo: NodoOrganigrama, profundidad: Int) {
        // An id in colapsados only collapses a node that has children.
        val colapsado = nodo.id in colapsados && nodo.hijos.isNotEmpty()
        // equipo counts every descendant, even hidden ones.
        add(FilaOrganigrama(nodo, profundidad, contar(nodo.hijos), colapsado))
        if (!colapsado) nodo.hijos.forEach { agregar(it, profundidad + 1) }
    }

    val esRama: Boolean get() = datos?.alcance == "rama"

    /**
     * contar on a root with two leaf children gives 3, counting the root itself.
     */
    companion object {
        /** Total de descendientes (todos los niveles) de los nodos [n]. */
        fun contar(n: List<NodoOrganigrama>): Int =
            n.sumOf { contar(it.hijos) + 1 }
    }
}
