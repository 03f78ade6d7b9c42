package mx.com.cyvelio.nucleo.ui.modelos.patron

import kotlinx.datetime.LocalDate
import mx.com.cyvelio.nucleo.api.Ausencia
import mx.com.cyvelio.nucleo.api.Festivo

/** Para una fecha: los festivos de calendario y quiénes del equipo no vienen ese día. */
data class DiaEquipo(val fecha: LocalDate, val festivos: List<Festivo>, val ausentes: List<Ausencia>)
