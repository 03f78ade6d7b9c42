package mx.com.cyvelio.nucleo.ausencias

import mx.com.cyvelio.nucleo.api.AprobadorSolicitud
import mx.com.cyvelio.nucleo.api.DecisionSolicitud

/**
 * Un paso de la cadena con su estado y decisión cuando ya hubo una.
 * [respaldo]: el paso posterior a la cadena, de tipo `dueno`.
 * [aprobadores]: solo cuando [estado] es EN_CURSO — quién decide el paso
 * vigente.
 */
data class PasoAvance(
    val nivel: Int,
    val nivelTipo: String,
    val estado: EstadoPaso,
    val decision: DecisionSolicitud? = null,
    val aprobadores: List<AprobadorSolicitud> = emptyList(),
    val respaldo: Boolean = false,
)
