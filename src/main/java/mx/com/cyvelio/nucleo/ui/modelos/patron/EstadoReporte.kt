/*
 * Holds the weekly report state; totals are summed from the per-employee rows on every read, and
 * all read 0 while datos or its employee list is null.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.RespuestaSemanas
import mx.com.cyvelio.nucleo.ui.textos.Semana

/**
 * Estado del reporte semanal: la [semana] consultada, la [actual],
 * los [datos] tabulados y el estado de carga/error.
 */
data class EstadoReporte(
    val semana: Semana,
    val actual: Semana,
    val datos: RespuestaSemanas? = null,
    val cargando: Boolean = false,
    val error: String? = null,
) {
    /**
     * Relies on Semana equality to tell whether the viewed week is the current one.
     */
    val esActual: Boolean get() = semana == actual

    // Gran-totales de la tabla: suma de los valores por empleado.
    val minutosTrabajados: Int get() = datos?.empleados?.sumOf { it.minutosTrabajados } ?: 0
    val minutosExtra: Int get() = datos?.empleados?.sumOf { it.minutosExtra } ?: 0
    val retardos: Int get() = datos?.empleados?.sumOf { it.retardos } ?: 0
    val faltas: Int get() = datos?.empleados?.sumOf { it.faltas } ?: 0
    val sinSalidas: Int get() = datos?.empleados?.sumOf { it.sinSalidas } ?: 0
}
