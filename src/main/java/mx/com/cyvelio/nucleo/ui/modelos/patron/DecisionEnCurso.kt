/*
 * Immutable state that defaults to an empty comment, not sending and no error.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

// Decisión en curso con su comentario, estado de envío y error, si lo hay.
data class DecisionEnCurso(
    val decision: String,
    val comentario: String = "",
    val enviando: Boolean = false,
    val error: String? = null,
) {
    /**
     * Exact, case-sensitive match; any other decision value yields false.
     */
    val rechazar: Boolean get() = decision == "rechazar"
}
