package mx.com.cyvelio.nucleo.ui.modelos.ausencias

import kotlinx.datetime.LocalDate

/** Festivos por fecha, con su nombre, tomando `hoy` como referencia. */
suspend fun ModeloSolicitar.cargarFestivos(hoy: LocalDate): Map<LocalDate, String>? = festivos(hoy)
