package mx.com.cyvelio.nucleo.cola

/** La foto de una entrada que salió de la cola: el llamador borra el archivo en [ruta]. */
data class FotoPorBorrar(
    val idCliente: String,
    val ruta: String,
)
