/*
 * Each text is drawn with GeneradorQr and read back with ZXing's Decoder, setting one bit for each
 * dark module at (x, y). The side follows 17 + 4 × version, so version 3 gives 29 modules. The
 * error correction level must be M.
 */
package mx.com.cyvelio.nucleo.ui.qr

import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import org.junit.Assert.assertEquals
import org.junit.Test

/** The QR matrix the app draws reads back, with the same library, to the text it was made from. */
class QrTest {
    private fun leer(m: MatrizQr): String {
        val bits = BitMatrix(m.tamano)
        for (y in 0 until m.tamano) for (x in 0 until m.tamano) if (m.oscuro(x, y)) bits.set(x, y)
        return Decoder().decode(bits).text
    }

    @Test
    fun laMatrizSeLeeComoElTextoDelQueSalio() {
        for (texto in listOf(
            "chk1:0f8fad5b-d9cb-469f-a165-70867728950e:ABCDEFGH23",
            "https://app.ejemplo.example/activar?t=inv_Ab-_0123456789abcdefghijklmnopqr",
            "Invitación para José Núñez — ¡bienvenido!",
        )) {
            val m = GeneradorQr.generar(texto)
            assertEquals(17 + 4 * m.version, m.tamano)
            assertEquals(NivelCorreccion.M, m.nivel)
            assertEquals(texto, leer(m))
        }
    }
}
