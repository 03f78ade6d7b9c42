/*
 * Three-state model of a sync run: idle, running, or finished carrying its summary.
 */
package mx.com.cyvelio.nucleo.sincronizacion

/** Estado de la sincronización. */
sealed interface EstadoSincronizacion {
  data object Inactiva : EstadoSincronizacion

  data object EnCurso : EstadoSincronizacion

  data class Terminada(
    val resumen: ResumenSincronizacion,
  ) : EstadoSincronizacion
}
