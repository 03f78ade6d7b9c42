/*
 * Holds one person's pending-upload count; in esDe a null name never matches, and a null empresa
 * matches only an invitation whose empresa is also null.
 */
package mx.com.cyvelio.nucleo

/**
 * Pendientes por subir de una persona, identificada por (empleado, empresa).
 * [esDe] compara el nombre y la empresa con los de la invitacion; sin nombre no coincide con ninguna.
 */
data class PendientesPersona(val empleadoId: String, val nombre: String?, val empresa: String?, val cantidad: Long) {
  fun esDe(i: IdentidadInvitacion) = nombre != null && nombre == i.empleado && empresa == i.empresa
}
