/*
 * Holds a client id and a nullable photo path, so readers must handle a null foto_ruta.
 */
package mx.com.cyvelio.nucleo.db.cola

data class Enviadas(val id_cliente: String, val foto_ruta: String?)
