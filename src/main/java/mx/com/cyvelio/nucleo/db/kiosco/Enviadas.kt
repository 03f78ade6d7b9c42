/*
 * Same fields as cola.Enviadas, but its own type because it sits in a different package.
 */
package mx.com.cyvelio.nucleo.db.kiosco

data class Enviadas(val id_cliente: String, val foto_ruta: String?)
