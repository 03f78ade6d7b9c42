package mx.com.cyvelio.nucleo.ui.plataforma

/**
 * Resultado de iniciar la conexión con Google desde la plataforma.
 */
sealed interface ResultadoGoogle {
  /** El usuario eligió una cuenta: token de identidad. */
  data class Token(val idToken: String) : ResultadoGoogle

  /** El usuario cerró el selector sin elegir nada (no es un error). */
  data object Cancelado : ResultadoGoogle

  /** No hay ninguna cuenta disponible en el dispositivo para iniciar con Google. */
  data object SinCuentas : ResultadoGoogle

  /**
   * Fallo al obtener el token. [mensaje] sirve para diagnosticar.
   */
  data class Fallo(val mensaje: String) : ResultadoGoogle
}
