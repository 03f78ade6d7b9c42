package mx.com.cyvelio.nucleo.ui.modelos

import mx.com.cyvelio.nucleo.IdentidadInvitacion
import mx.com.cyvelio.nucleo.PendientesPersona

/**
 * Invitación consultada, pendiente de confirmar. [pendientesAjenas] puede
 * venir vacía; su total se deriva con [totalAjenas].
 */
data class ConfirmacionActivacion(
    val token: String,
    val empresa: String,
    val empleado: String,
    val expiraEn: String?,
    val pendientesAjenas: List<PendientesPersona> = emptyList(),
) {
    /** Suma de las cantidades de [pendientesAjenas] (puede ser 0). */
    val totalAjenas: Long get() = pendientesAjenas.sumOf { it.cantidad }
    /** Identidad de la invitación a partir de empresa y empleado. */
    val identidad: IdentidadInvitacion get() = IdentidadInvitacion(empresa, empleado)
}
