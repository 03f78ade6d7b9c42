/*
 * Immutable pair of an email and a continuation string, both non-null.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

data class CuentaNuevaGoogle(val correo: String, val continuacion: String)
