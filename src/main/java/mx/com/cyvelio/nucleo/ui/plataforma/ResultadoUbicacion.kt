/*
 * Models each outcome of asking for the device location, so a `when` must handle success and each
 * reason no location came back.
 */
package mx.com.cyvelio.nucleo.ui.plataforma

import mx.com.cyvelio.nucleo.geo.Ubicacion

/**
 * Resultado de obtener la ubicación del dispositivo.
 */
sealed interface ResultadoUbicacion {
  /**
   * The only case that carries data: the location that was obtained.
   */
  data class Obtenida(val ubicacion: Ubicacion) : ResultadoUbicacion

  /** No se tiene el permiso de ubicación. */
  data object SinPermiso : ResultadoUbicacion

  /** La ubicación del dispositivo está desactivada. */
  data object Desactivada : ResultadoUbicacion

  /** No se obtuvo una fijación. */
  data object SinSenal : ResultadoUbicacion
}
