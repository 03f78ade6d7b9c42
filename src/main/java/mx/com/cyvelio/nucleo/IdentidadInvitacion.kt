package mx.com.cyvelio.nucleo

/** Empresa y empleado de una invitación. */
data class IdentidadInvitacion(val empresa: String, val empleado: String)
