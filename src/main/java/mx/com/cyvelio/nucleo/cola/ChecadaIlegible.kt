package mx.com.cyvelio.nucleo.cola

/** Una entrada de la cola que no se pudo descifrar. */
data class ChecadaIlegible(
    /** Identificador de la entrada. */
    val idCliente: String,
    /** Id del empleado al que pertenecia. */
    val empleadoId: String,
    /** Cuando se encolo la checada, en ms desde epoch. */
    val creadaMs: Long,
)
