/*
 * Encodes text as a QR module grid. The encoding itself (mode, version, error correction and mask)
 * is ZXing's; the result is copied into the app's own MatrizQr.
 */
package mx.com.cyvelio.nucleo.ui.qr

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** Genera la matriz de un QR a partir de un texto. */
object GeneradorQr {

  /** La matriz del QR de [texto], con corrección media. Lanza `WriterException` si no cabe. */
  fun generar(texto: String): MatrizQr {
    val nivel = NivelCorreccion.M
    val qr = Encoder.encode(texto, ErrorCorrectionLevel.valueOf(nivel.name), mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
    val m = qr.matrix
    return MatrizQr(qr.version.versionNumber, nivel, qr.maskPattern, Array(m.height) { y -> BooleanArray(m.width) { x -> m.get(x, y).toInt() == 1 } })
  }
}
