package mx.com.cyvelio.nucleo.ui.qr

/** Qué es un código leído: un cuadro del kiosco o un enlace de invitación. */
sealed interface CodigoLeido {
  /** Código de kiosco `chk1:{uuid}:{código}`. */
  data class Kiosco(val texto: String) : CodigoLeido

  /** Un enlace de invitación. */
  data class Invitacion(val enlace: String) : CodigoLeido

  /** No es nada que la app reconozca. */
  data object Desconocido : CodigoLeido
}
