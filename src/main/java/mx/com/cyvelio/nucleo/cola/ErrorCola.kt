package mx.com.cyvelio.nucleo.cola

/** El último error de una checada: estado HTTP (si vino del servidor), código y detalle. */
data class ErrorCola(
    val status: Int?,
    val codigo: String?,
    val detalle: String?,
)
