/*
 * Lists the four kinds of notice, from informational through error.
 */
package mx.com.cyvelio.nucleo.ui.componentes

/**
 * Clase de un aviso.
 */
enum class TipoAviso {
    INFO,
    EXITO,
    ADVERTENCIA,
    ERROR,
}
