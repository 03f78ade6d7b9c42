/*
 * Immutable activation-screen state; all defaults make EstadoActivacion() an empty start with no
 * token.
 */
package mx.com.cyvelio.nucleo.ui.modelos

/**
 * Estado de la pantalla de activación. [pendientesSinEnviar] es null cuando
 * no hay dato.
 */
data class EstadoActivacion(
    val texto: String = "",
    val token: String? = null,
    val escaneando: Boolean = false,
    val consultando: Boolean = false,
    val activando: Boolean = false,
    val error: String? = null,
    val confirmacion: ConfirmacionActivacion? = null,
    val pendientesSinEnviar: Long? = null,
) {
    /**
     * True whenever token is non-null, regardless of texto or error.
     */
    val tokenValido: Boolean get() = token != null
}
