package mx.com.cyvelio.nucleo.ui.modelos.patron

/**
 * Estado de la creación del registro: si se está enviando ([creando]), el error visible y la
 * [salida] del registro.
 */
data class EstadoConfirmarRegistro(
    val creando: Boolean = false,
    val error: String? = null,
    val salida: SalidaRegistro? = null,
)
