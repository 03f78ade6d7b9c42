package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.NodoOrganigrama

/** Una fila aplanada del árbol con su profundidad, tamaño de equipo y estado de colapso. */
data class FilaOrganigrama(
    val nodo: NodoOrganigrama,
    val profundidad: Int,
    val equipo: Int,
    val colapsado: Boolean,
)
