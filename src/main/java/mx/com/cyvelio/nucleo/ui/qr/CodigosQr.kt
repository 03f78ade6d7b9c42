/*
 * Classifies scanned QR text: the trimmed text is checked against the kiosk pattern first, and
 * otherwise the general link classifier runs, keeping only invitations.
 */
package mx.com.cyvelio.nucleo.ui.qr

import mx.com.cyvelio.nucleo.ConfigEnlaces
import mx.com.cyvelio.nucleo.EnlaceApp
import mx.com.cyvelio.nucleo.Enlaces

/**
 * Clasifica el texto leído de un QR. Los dos tipos que entiende la app son el código de
 * kiosco de un cuadro y los enlaces de invitación.
 */
object CodigosQr {
  // `chk1:{uuid}:{código}`: el prefijo versionado, un uuid y 10 caracteres en base32.
  private val KIOSCO = Regex("^chk1:[0-9a-f-]{36}:[A-Z2-7]{10}$")

  fun clasificar(texto: String, enlaces: ConfigEnlaces = ConfigEnlaces()): CodigoLeido {
    // Trimming lets surrounding whitespace or a trailing newline still match the anchored pattern.
    val limpio = texto.trim()
    // Kiosk codes return before link classification; the uuid part must be lowercase hex.
    if (KIOSCO.matches(limpio)) return CodigoLeido.Kiosco(limpio)

    // Los enlaces se reconocen con la clasificación general de enlaces.
    return when (val enlace = Enlaces.clasificar(limpio, enlaces)) {
      is EnlaceApp.Invitacion -> CodigoLeido.Invitacion(enlace.enlace)
      else -> CodigoLeido.Desconocido
    }
  }
}
