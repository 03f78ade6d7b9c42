/*
 * Holds the clarification dialog's open, text, sending and error state, and checks whether the
 * text's length is acceptable.
 */
package mx.com.cyvelio.nucleo.ui.modelos.semana

/**
 * Estado del diálogo de aclaración.
 */
data class EstadoAclaracion(
    val abierta: Boolean = false,
    val texto: String = "",
    val enviando: Boolean = false,
    val error: String? = null,
) {
    /**
     * Whitespace-only text trims to length 0, so it is invalid.
     */
    val valida: Boolean get() = texto.trim().length in 1..MAX_ACLARACION

    companion object {
        /** Longitud máxima del texto, sin espacios de los extremos. */
        const val MAX_ACLARACION = 1000
    }
}
