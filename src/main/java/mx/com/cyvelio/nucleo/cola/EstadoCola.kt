package mx.com.cyvelio.nucleo.cola

/** Estado de una checada en la cola; [clave] es el valor guardado en la columna `estado`. */
enum class EstadoCola(val clave: String) {
    PENDIENTE("pendiente"),
    ENVIADA("enviada"),
    RECHAZADA("rechazada");

    companion object {
        /** El estado guardado con esa [clave]. */
        fun de(clave: String): EstadoCola = entries.first { it.clave == clave }
    }
}
