/*
 * Holds the screen state for reviewing one approval request and derives display values from it.
 * The derived values are getters rather than stored fields, so they are recomputed from solicitud,
 * esDueno and sinPermiso on every read and follow each copy of the data class without caching.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.api.Ausencia
import mx.com.cyvelio.nucleo.api.SaldoVacaciones
import mx.com.cyvelio.nucleo.api.Solicitud
import mx.com.cyvelio.nucleo.ausencias.AvanceSolicitud
import mx.com.cyvelio.nucleo.ausencias.PasoAvance
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias

/**
 * Estado del detalle de una solicitud por aprobar. [quienDecide] muestra
 * QUIÉN debe decidir y en qué nivel, leído de los aprobadores de la solicitud.
 *
 * [puedeDecidir] exige una solicitud cargada, pendiente y sin aviso de falta
 * de permiso ([sinPermiso]).
 */
data class EstadoDetalleAprobacion(
    val esDueno: Boolean = false,
    val solicitud: Solicitud? = null,
    val ausencia: Ausencia? = null,
    val saldo: SaldoVacaciones? = null,
    val cargando: Boolean = true,
    val error: String? = null,
    val decision: DecisionEnCurso? = null,
    val sinPermiso: String? = null,
    val aviso: String? = null,
    val fotoDocumento: ByteArray? = null,
    val cargandoDocumento: Boolean = false,
) {
    /**
     * Gives an empty list while solicitud is still null, such as during loading, so callers can
     * iterate without a null check. Otherwise the steps come from AvanceSolicitud.pasos.
     */
    val pasos: List<PasoAvance> get() = solicitud?.let { AvanceSolicitud.pasos(it) }.orEmpty()

    /** Se puede decidir si la solicitud está pendiente y no hay aviso de falta de permiso. */
    val puedeDecidir: Boolean get() =
        solicitud?.pendiente == true && sinPermiso == null

    /**
     * Null when there is no request, when it is not pending, or when the joined approver names are
     * blank. For example, approvers "A" and "B" yield "A, B (nivel)", with the level text
     * lowercased.
     */
    val quienDecide: String? get() = solicitud
        ?.takeIf { it.pendiente }
        ?.let { s ->
            AvanceSolicitud.quienDecide(s).joinToString(", ") { a -> a.nombre }.ifBlank { null }
                ?.let { "$it (${TextosAusencias.nivel(s.nivelTipo).lowercase()})" }
        }

    /** El dueño decide una solicitud pendiente de otro nivel que tiene asignado
     * un aprobador distinto del dueño: el mensaje lo nombra "como dueño". */
    val decideComoDueno: Boolean get() = solicitud
        ?.let { esDueno && it.pendiente && it.nivelTipo != "dueno"
            && it.aprobadores.any { a -> a.asignado && a.rol != "dueno" } } == true
}
