/*
 * Holds a client id, an employee id and the Long creada_ms as one immutable record.
 */
package mx.com.cyvelio.nucleo.db

data class Ilegibles(val id_cliente: String, val empleado_id: String, val creada_ms: Long)
