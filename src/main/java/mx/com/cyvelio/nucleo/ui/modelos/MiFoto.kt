/*
 * Holds the state of the employee's own photo as sealed cases; Lista is a plain class, so two
 * instances with equal bytes never compare equal.
 */
package mx.com.cyvelio.nucleo.ui.modelos

/** La foto de identidad del propio empleado. */
sealed interface MiFoto {
    data object Cargando : MiFoto

    data object SinFoto : MiFoto

    data object Oculta : MiFoto

    /** Jpeg crudo; la decodifica quien la pinta. */
    class Lista(val jpeg: ByteArray) : MiFoto

    data class Error(val mensaje: String) : MiFoto
}
