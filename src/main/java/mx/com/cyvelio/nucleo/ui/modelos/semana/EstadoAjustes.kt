package mx.com.cyvelio.nucleo.ui.modelos.semana

import mx.com.cyvelio.nucleo.api.ItemAjuste

/**
 * Estado de la lista de ajustes, con su filtro «por responder».
 */
data class EstadoAjustes(
    val porResponder: Boolean = true,
    val cargando: Boolean = false,
    val error: String? = null,
    val ajustes: List<ItemAjuste> = emptyList(),
    val siguienteCursor: String? = null,
    val cargandoMas: Boolean = false,
    /** Respuesta en curso, si la hay. */
    val respuesta: RespuestaEnCurso? = null,
    /** Ajuste resaltado, si lo hay. */
    val resaltado: String? = null,
    /** Aviso transitorio. Null si no hay. */
    val aviso: String? = null,
)
