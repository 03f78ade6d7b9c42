/*
 * Four exclusive load states; only Error carries data: a message and a sinConexion flag.
 */
package mx.com.cyvelio.nucleo.ui.modelos

/** Ciclo de carga de la pantalla Yo. */
sealed interface CargaYo {
    data object Inactiva : CargaYo
    data object Cargando : CargaYo
    data object Lista : CargaYo
    data class Error(val mensaje: String, val sinConexion: Boolean) : CargaYo
}
