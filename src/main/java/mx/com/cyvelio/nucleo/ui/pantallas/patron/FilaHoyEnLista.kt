/*
 * Renders one lazy-list row by index, handing the employee, business state, board timestamp and
 * clock format to FilaHoy.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import mx.com.cyvelio.nucleo.patron.EmpleadoTablero
import mx.com.cyvelio.nucleo.patron.RespuestaTablero
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoNegocio

@Composable
private fun LazyItemScope.FilaHoyEnLista(
    empleados: List<EmpleadoTablero>,
    tablero: RespuestaTablero,
    negocio: EstadoNegocio,
    formato24h: Boolean,
    index: Int,
) {
    val empleado = empleados[index]
    // The board's generation time serves as "now"; if parsing yields null, the row uses 0L.
    val ahoraUtc = IsoUtc.parsear(tablero.generadoEn) ?: 0L
    FilaHoy(empleado, negocio, ahoraUtc, formato24h)
}
