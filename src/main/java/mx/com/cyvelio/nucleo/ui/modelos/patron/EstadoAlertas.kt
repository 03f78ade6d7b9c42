package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.AlertaJornada
import mx.com.cyvelio.nucleo.patron.ItemChecada

/**
 * Estado de la pantalla de alertas: pestaña activa, lista (paginada por cursor),
 * alertas de jornada, error y la alerta seleccionada.
 */
data class EstadoAlertas(
    /** Pestaña activa; "abierta" por defecto. */
    val pestana: String = "abierta",
    val alertas: List<ItemChecada> = emptyList(),
    /** Alertas de jornada del periodo. */
    val jornada: List<AlertaJornada> = emptyList(),
    val cursor: String? = null,
    val cargando: Boolean = false,
    val cargandoMas: Boolean = false,
    val error: String? = null,
    val seleccionada: ItemChecada? = null,
    val decision: String? = null,
    /** Nota de la decisión; vacía por defecto. */
    val nota: String = "",
    val errorDecision: String? = null,
    /** Error por campo de la nota. */
    val errorNota: String? = null,
    val revisando: Boolean = false,
    val errorRevision: String? = null,
    /** Mensaje de aviso tras la atención. */
    val aviso: String? = null,
)
