/*
 * Pairs an employee id with a Long cantidad, and equality compares both fields.
 */
package mx.com.cyvelio.nucleo.db

data class PendientesPorEmpleado(val empleado_id: String, val cantidad: Long)
