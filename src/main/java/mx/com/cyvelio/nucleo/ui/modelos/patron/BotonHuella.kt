/*
 * Holds an email and an optional business name, which may be null.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

data class BotonHuella(val correo: String, val negocio: String?)
