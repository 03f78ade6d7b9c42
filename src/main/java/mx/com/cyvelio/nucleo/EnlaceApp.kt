/*
 * Closed set of app links: an invitation with token and link, or a registration confirmation
 * token.
 */
package mx.com.cyvelio.nucleo

sealed interface EnlaceApp {
    data class Invitacion(val token: String, val enlace: String) : EnlaceApp
    data class ConfirmarRegistro(val token: String) : EnlaceApp
}
