/*
 * Holds the state of the business-setup wizard as an immutable data class, and builds from it the
 * schedule body to save. cuerpoHorario returns a predefined template's schedule unchanged. Only
 * the PERSONALIZADO template is built from the editable day set, times, lunch and tolerance text
 * fields.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.CuerpoHorario
import mx.com.cyvelio.nucleo.patron.DiaHorario
import mx.com.cyvelio.nucleo.patron.Horario
import mx.com.cyvelio.nucleo.patron.Sucursal

/** Estado del asistente de alta: nombre de la sucursal, punto, coordenadas manuales
 *  y plantilla de horario. */
data class EstadoAltaNegocio(
    val paso: PasoNegocio = PasoNegocio.SUCURSAL,
    val nombreSucursal: String = "Matriz",
    val punto: PuntoSucursal? = null,
    /** GPS: buscando la ubicación / aviso de ubicación / falta el permiso. */
    val buscandoUbicacion: Boolean = false,
    val avisoUbicacion: String? = null,
    val faltaPermiso: Boolean = false,
    /** Coordenadas escritas a mano. */
    val coordenadas: String = "",
    val radioM: Int = Validacion.RADIO_POR_OMISION,
    val zona: String = "America/Mexico_City",
    val plantilla: PlantillaHorario = PlantillaHorario.LUNES_VIERNES,
    // Plantilla Personalizado: días (1..5 por defecto), entrada, salida, comida, tolerancia.
    val dias: Set<Int> = setOf(1, 2, 3, 4, 5),
    val inicio: String = "09:00",
    val fin: String = "18:00",
    val comida: String = "60",
    val tolerancia: String = "10",
    val errores: Map<String, String> = emptyMap(),
    val guardando: Boolean = false,
    val error: String? = null,
    /** Negocio recién creado. */
    val sucursal: Sucursal? = null,
    val horario: Horario? = null,
) {
    /** Cuerpo de horario a guardar: predefinido tal cual, o Personalizado armado con los campos. */
    fun cuerpoHorario(): CuerpoHorario {
        // For any template other than PERSONALIZADO, the dias, inicio, fin, comida and tolerancia
        // fields are ignored entirely.
        if (plantilla != PlantillaHorario.PERSONALIZADO) return plantilla.horario
        // Un valor no numérico se envía como -1.
        val comidaMin = comida.trim().toIntOrNull() ?: -1
        // The name still comes from the template's own horario, and custom schedules always
        // take the lunch unpaid, like the templates.
        return CuerpoHorario(
            nombre = plantilla.horario.nombre,
            toleranciaMin = tolerancia.trim().toIntOrNull() ?: -1,
            comidaSinGoce = true,
            dias = dias.sorted().map {
                // Days are sorted first, so {5, 1, 3} yields entries for 1, 3 and 5 in that order.
                // Every day gets the same trimmed entry time, exit time and lunch minutes, and an
                // empty set yields no days.
                DiaHorario(
                    dia = it,
                    inicio = inicio.trim(),
                    fin = fin.trim(),
                    comidaMin = comidaMin,
                )
            },
        )
    }
}
