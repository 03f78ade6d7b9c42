package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.CuerpoHorario
import mx.com.cyvelio.nucleo.patron.DiaHorario

/** Plantilla de horario con el mismo horario y comida para cada día de [dias]. */
internal fun plantilla(
    nombre: String, dias: IntRange, inicio: String, fin: String, comida: Int,
) = CuerpoHorario(nombre, 10, true, dias.map { DiaHorario(it, inicio, fin, comida) })
