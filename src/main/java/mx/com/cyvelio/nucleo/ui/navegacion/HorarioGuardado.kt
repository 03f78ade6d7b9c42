/*
 * Callback that takes a Horario and forwards it unchanged to ModeloPatron.horarioGuardado, doing
 * nothing else.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import mx.com.cyvelio.nucleo.patron.Horario
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloPatron

internal class HorarioGuardado(private val modelo: ModeloPatron) : (Horario) -> Unit {
    override fun invoke(horario: Horario) {
        modelo.horarioGuardado(horario)
    }
}
