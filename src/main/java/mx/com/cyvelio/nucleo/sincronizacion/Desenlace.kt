package mx.com.cyvelio.nucleo.sincronizacion

import mx.com.cyvelio.nucleo.api.ResultadoChecada

/**
 * Desenlace del registro de una checada.
 */
sealed interface Desenlace {
  /** La marca quedó grabada. */
  data class Registrada(val resultado: ResultadoChecada) : Desenlace

  /**
   * El registro de esta checada fue rechazado.
   */
  data class Rechazada(val rechazo: RechazoChecada) : Desenlace
}
