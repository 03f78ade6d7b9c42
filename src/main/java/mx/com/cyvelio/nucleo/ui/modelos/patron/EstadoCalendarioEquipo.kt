/*
 * Models a team week calendar whose day rows and absentee list are rebuilt from datos on every
 * read. Both views go through cubre, so a change to its status or range rules reaches both at
 * once. When datos is null, every day row is empty and personas is empty.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import kotlinx.datetime.LocalDate
import mx.com.cyvelio.nucleo.api.Ausencia
import mx.com.cyvelio.nucleo.api.RespuestaAusencias
import mx.com.cyvelio.nucleo.ui.textos.Semana

/**
 * Estado del calendario de equipo: navegar ([actual]/[esActual]), agrupar por día ([dias]) y listar
 * ausentes ([personas]). Todo el cómputo sale localmente de [datos].
 *
 * @property semana semana que se está viendo.
 * @property actual semana de hoy.
 * @property hoy fecha de hoy.
 * @property incluirPendientes si se incluyen los pendientes (default sí).
 */
data class EstadoCalendarioEquipo(
    val semana: Semana,
    val actual: Semana,
    val hoy: LocalDate,
    val incluirPendientes: Boolean = true,
    val datos: RespuestaAusencias? = null,
    val cargando: Boolean = false,
    val error: String? = null,
) {
    /** ¿La semana vista es la semana de hoy? */
    val esActual: Boolean get() = semana == actual

    /** Filas por día de la semana: festivos del día + ausencias (aprobadas o pendientes) que cubren esa
     *  fecha, ordenadas por nombre. Sale LOCAL de [datos]. */
    val dias: List<DiaEquipo> get() = semana.dias.map { fecha ->
        val s = fecha.toString()
        // Holidays match on the date's ISO text, so holiday dates in datos must use the same form
        // as LocalDate.toString().
        val festivos = (datos?.festivos ?: emptyList()).filter { it.fecha == s }
        val ausentes = (datos?.ausencias ?: emptyList())
            .filter { cubre(it, fecha) }
            .sortedBy { it.empleado.nombre }
        DiaEquipo(fecha, festivos, ausentes)
    }

    /** Ausentes de la semana en APROBADA o PENDIENTE (NO rechazadas), agrupados por persona, con sus
     *  ausencias y los días cubiertos, ordenados por nombre. Sale LOCAL de [datos]. */
    val personas: List<PersonaAusente> get() {
        val ausencias = datos?.ausencias ?: emptyList()
        // Grouping by employee id rather than name keeps two people with the same name apart, and
        // the group's first absence supplies the employee that is shown.
        return ausencias.groupBy { it.empleado.id }
            .mapNotNull { (_, ausenciasDelEmpleado) ->
                val dias = semana.dias.filter { fecha -> ausenciasDelEmpleado.any { cubre(it, fecha) } }
                // An employee whose absences touch no day of this week is dropped. For example, a
                // group whose only absence is rejected yields no row.
                if (dias.isEmpty()) null
                else PersonaAusente(ausenciasDelEmpleado.first().empleado, ausenciasDelEmpleado.filter { ausencia -> semana.dias.any { cubre(ausencia, it) } }, dias)
            }
            .sortedBy { it.empleado.nombre }
    }

    companion object {
        /** ¿La ausencia cubre la fecha? Aprobada/pendiente + rango + día exacto en el arreglo `fechas`
         *  (si no está vacío). Para una aprobada, el fin del rango es [Ausencia.vigenteHasta] si viene,
         *  y si no [Ausencia.hasta]. */
        fun cubre(a: Ausencia, f: LocalDate): Boolean {
            if (a.estado != "aprobada" && a.estado != "pendiente") return false
            val s = f.toString()
            // A pending absence always ends at hasta. An approved one ends at vigenteHasta when
            // present, which can shorten or extend it.
            val hasta = if (a.estado == "aprobada") (a.vigenteHasta ?: a.hasta) else a.hasta
            // String comparison stands in for date comparison and stays correct only while desde,
            // hasta and vigenteHasta share the ISO form. Within the range, a non-empty fechas list
            // narrows coverage to the listed days only.
            return s >= a.desde && s <= hasta &&
                (a.fechas.isEmpty() || a.fechas.contains(s))
        }
    }
}
