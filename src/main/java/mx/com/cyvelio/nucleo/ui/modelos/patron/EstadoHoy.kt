/*
 * Holds the screen state built around a RespuestaTablero: the board, a branch id, a loading flag
 * and an error message. The employee list is re-sorted from the board every time it is read and is
 * empty while the board is null.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.EmpleadoTablero
import mx.com.cyvelio.nucleo.patron.RespuestaTablero

/** Estado de Hoy. */
data class EstadoHoy(
    val tablero: RespuestaTablero? = null,
    val sucursalId: String? = null,
    val cargando: Boolean = false,
    val error: String? = null,
) {
    /** Empleados ordenados por estado según [ORDEN] (estados desconocidos al
     * final) y por nombre dentro del estado. */
    val empleados: List<EmpleadoTablero>
        get() = (tablero?.empleados ?: emptyList()).sortedWith(
            compareBy(
                { ORDEN.indexOf(it.estado).let { i -> if (i < 0) ORDEN.size else i } },
                { it.empleado.nombre },
            ),
        )

    /**
     * An employee's position in this list is the first sort key, so "falta" (0) sorts first and
     * "descanso" (5) sorts last among the known states.
     */
    private companion object {
        /** Orden de presentación de los estados. */
        val ORDEN =
            listOf("falta", "sin_llegar", "en_jornada", "en_comida", "salio", "descanso")
    }
}
