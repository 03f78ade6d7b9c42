/*
 * Each entry pairs a title and a description with a CuerpoHorario built by plantilla from a name,
 * a day range, two times and a minute count. The ranges 1..5 and 1..6 match the Monday-to-Friday
 * and Monday-to-Saturday descriptions.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.CuerpoHorario

/**
 * Plantillas de horario para el alta. NOCTURNO cruza la medianoche: su entrada
 * es mayor que su salida.
 */
enum class PlantillaHorario(
    val titulo: String,
    val descripcion: String,
    val horario: CuerpoHorario,
) {
    LUNES_VIERNES(
        "Lunes a viernes", "9:00 a 18:00 con 60 min de comida",
        plantilla("Lunes a viernes", 1..5, "09:00", "18:00", 60),
    ),
    LUNES_SABADO(
        "Lunes a sábado", "9:00 a 17:00 con 60 min de comida",
        plantilla("Lunes a sábado", 1..6, "09:00", "17:00", 60),
    ),
    NOCTURNO(
        "Turno nocturno", "22:00 a 06:00 de lunes a viernes, con 30 min de descanso",
        plantilla("Turno nocturno", 1..5, "22:00", "06:00", 30),
    ),
    /**
     * Starts from the same days, hours and break as LUNES_VIERNES but under the name "Mi horario",
     * as a base for the user to change.
     */
    PERSONALIZADO(
        "Personalizado", "Elige tú los días y las horas",
        plantilla("Mi horario", 1..5, "09:00", "18:00", 60),
    ),
}
