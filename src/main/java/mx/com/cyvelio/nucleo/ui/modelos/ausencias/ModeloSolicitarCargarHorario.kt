package mx.com.cyvelio.nucleo.ui.modelos.ausencias

import kotlinx.datetime.LocalDate

/** Días laborables del empleado junto con un indicador, tomando `hoy` como referencia. */
suspend fun ModeloSolicitar.cargarHorario(hoy: LocalDate): Pair<Set<Int>, Boolean>? = laborables(hoy)
