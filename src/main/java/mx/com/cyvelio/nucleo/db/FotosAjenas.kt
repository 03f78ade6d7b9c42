/*
 * Pairs a client id with a non-null photo path as an immutable value compared by both fields.
 */
package mx.com.cyvelio.nucleo.db

data class FotosAjenas(val id_cliente: String, val foto_ruta: String)
