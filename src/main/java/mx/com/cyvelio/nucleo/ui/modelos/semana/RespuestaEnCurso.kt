/*
 * Holds one in-progress reply to a week adjustment: the chosen decision, an optional comment, and
 * the submission status or error.
 */
package mx.com.cyvelio.nucleo.ui.modelos.semana

import mx.com.cyvelio.nucleo.DecisionAjuste
import mx.com.cyvelio.nucleo.api.ItemAjuste

data class RespuestaEnCurso(
    val ajuste: ItemAjuste,
    val decision: DecisionAjuste,
    val comentario: String = "",
    val enviando: Boolean = false,
    val error: String? = null,
) {
    /** Comentario recortado: `null` si viene en blanco. */
    val comentarioFinal: String? get() = comentario.trim().ifBlank { null }
}
