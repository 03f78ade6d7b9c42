/*
 * Turns a request into an ordered list of approval steps, one per level from 1 up to the highest
 * level that any input mentions, and works out who decides the current step. pasos reads the last
 * decision recorded for each level, the pending flag and the current level to give each step its
 * state. quienDecide only filters the request's approvers. Neither keeps state, so they can be
 * called in any order.
 */
package mx.com.cyvelio.nucleo.ausencias

import mx.com.cyvelio.nucleo.api.AprobadorSolicitud
import mx.com.cyvelio.nucleo.api.DecisionSolicitud
import mx.com.cyvelio.nucleo.api.Solicitud

/**
 * A quién le corresponde resolver la solicitud y por dónde va.
 *
 * No se reinterpreta la cadena, solo se proyecta: `cadena` ordena los pasos
 * fijos, `historial` lleva las decisiones ya tomadas, `aprobadores` +
 * `nivelActual` dicen quién debe decidir el paso vigente y `respaldo` agrega el
 * paso siguiente a la cadena. Función pura.
 *
 * Estados derivados:
 *  - Con decisión registrada: la misma decisión (cualquier otra → CANCELADO).
 *  - "En curso": el paso vigente, solicitud pendiente.
 *  - "Por venir": pasos posteriores al vigente, solicitud pendiente.
 *  - "Omitido": el nivel quedó por debajo del nivel actual sin decisión.
 *  - "No necesario": el resto de los pasos.
 *  - El paso de respaldo nunca se muestra como "No necesario".
 */
object AvanceSolicitud {

    fun pasos(s: Solicitud): List<PasoAvance> {
        // If a level has several history entries, only the last one in list order counts.
        val historialPorNivel = s.historial.groupBy { it.nivel }.mapValues { it.value.last() }
        val nivelRespaldo = s.cadena.size + 1
        // With a 2-step chain, respaldo on and the request pending at level 3, this gives max(2,
        // 3, 0, 3) = 3 steps.
        val maximo = maxOf(
            s.cadena.size,
            if (s.respaldo) nivelRespaldo else 0,
            historialPorNivel.keys.maxOrNull() ?: 0,
            if (s.pendiente) s.nivelActual else 0,
        )
        // Backup steps that end as NO_NECESARIO are dropped after mapping, so the list can be
        // shorter than maximo.
        return (1..maximo).map { nivel ->
            val tipo = s.cadena.getOrNull(nivel - 1) ?: "dueno"
            // Every level beyond the chain counts as a backup step, not only cadena.size + 1. A
            // history entry at level 5 on a 2-step chain marks levels 3 to 5 as respaldo.
            val esRespaldo = nivel > s.cadena.size
            val decision = historialPorNivel[nivel]
            val estado = when {
                // A recorded decision takes precedence over the pending and current-level checks.
                decision != null -> when (decision.decision) {
                    "aprobar" -> EstadoPaso.APROBADO
                    "rechazar" -> EstadoPaso.RECHAZADO
                    else -> EstadoPaso.CANCELADO
                }
                s.pendiente && nivel == s.nivelActual -> EstadoPaso.EN_CURSO
                s.pendiente && nivel > s.nivelActual -> EstadoPaso.POR_VENIR
                // When the request is not pending, levels below nivelActual without a decision are
                // OMITIDO, and that level and the ones above it are NO_NECESARIO.
                nivel < s.nivelActual -> EstadoPaso.OMITIDO
                else -> EstadoPaso.NO_NECESARIO
            }
            PasoAvance(
                nivel = nivel,
                // El paso de respaldo lleva el tipo fijo "dueno".
                nivelTipo = if (esRespaldo) "dueno" else tipo,
                estado = estado,
                decision = decision,
                aprobadores = if (estado == EstadoPaso.EN_CURSO) s.aprobadores else emptyList(),
                respaldo = esRespaldo,
            )
        }.filterNot { it.respaldo && it.estado == EstadoPaso.NO_NECESARIO }
    }

    /** Quiénes decidirían el paso vigente: los asignados, o todos los
     *  aprobadores cuando no hay ninguno asignado. */
    fun quienDecide(s: Solicitud): List<AprobadorSolicitud> {
        val asignados = s.aprobadores.filter { it.asignado }
        // With no approvers at all, the result is an empty list.
        return asignados.ifEmpty { s.aprobadores }
    }
}
