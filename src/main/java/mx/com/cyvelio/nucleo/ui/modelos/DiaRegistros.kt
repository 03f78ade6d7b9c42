package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.datetime.LocalDate

/** Un día y sus registros. */
data class DiaRegistros(val fecha: LocalDate, val registros: List<Registro>)
