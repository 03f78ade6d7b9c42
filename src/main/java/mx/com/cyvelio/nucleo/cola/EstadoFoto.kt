package mx.com.cyvelio.nucleo.cola

/** Estado de la foto de una checada; [clave] es el valor guardado en la columna `foto_estado`. */
enum class EstadoFoto(val clave: String) {
    SIN_FOTO("sin_foto"),
    PENDIENTE("pendiente"),
    FALLIDA("fallida");

    companion object {
        /** El estado guardado con esa [clave]. */
        fun de(clave: String): EstadoFoto = entries.first { it.clave == clave }
    }
}
