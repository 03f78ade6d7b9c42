package mx.com.cyvelio.nucleo.ui.modelos

/** Estado de la vista de documentos legales. */
data class EstadoDocumentos(
    /** true mientras se acepta un documento. */
    val aceptando: Boolean = false,
    val error: String? = null
)
