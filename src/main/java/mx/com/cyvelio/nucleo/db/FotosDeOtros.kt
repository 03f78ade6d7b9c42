/*
 * Same shape as FotosAjenas, but a separate type, so values of the two never compare equal.
 */
package mx.com.cyvelio.nucleo.db

data class FotosDeOtros(val id_cliente: String, val foto_ruta: String)
