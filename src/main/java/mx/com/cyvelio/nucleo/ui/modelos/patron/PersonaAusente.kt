package mx.com.cyvelio.nucleo.ui.modelos.patron

import kotlinx.datetime.LocalDate
import mx.com.cyvelio.nucleo.api.Ausencia
import mx.com.cyvelio.nucleo.api.EmpleadoSolicitud

/** Una persona, sus ausencias y los días de ellas. */
data class PersonaAusente(
    val empleado: EmpleadoSolicitud,
    val ausencias: List<Ausencia>,
    val dias: List<LocalDate>,
)
