/*
 * Converts face vectors. normalizar scales a vector to unit L2 length. aBase64 writes each float's
 * raw IEEE bits as four little-endian bytes, then Base64-encodes them. deBase64 reverses this and
 * rejects byte counts not divisible by four.
 */
package mx.com.cyvelio.nucleo.rostro

import kotlin.math.sqrt
import mx.com.cyvelio.nucleo.cripto.aBase64 as bytesABase64
import mx.com.cyvelio.nucleo.cripto.base64ABytes

/** Vectores faciales: normalización L2 y su forma Base64 (float32 little-endian). */
object Vectores {
    fun normalizar(v: FloatArray): FloatArray {
        val norma = sqrt(v.sumOf { (it * it).toDouble() }).toFloat()
        return FloatArray(v.size) { v[it] / norma }
    }

    fun aBase64(v: FloatArray): String {
        val bytes = ByteArray(v.size * 4)
        v.forEachIndexed { i, f ->
            val bits = f.toRawBits()
            // Byte k takes bits 8k to 8k+7, lowest first; 1.0f (0x3F800000) becomes 00 00 80 3F.
            for (k in 0 until 4) bytes[i * 4 + k] = (bits ushr (8 * k)).toByte()
        }
        return bytesABase64(bytes)
    }

    fun deBase64(texto: String): FloatArray {
        val bytes = base64ABytes(texto)
        require(bytes.size % 4 == 0) { "Vector inválido" }
        return FloatArray(bytes.size / 4) { i ->
            var bits = 0
            // The mask stops sign extension, so byte 0x80 adds 0x80 rather than 0xFFFFFF80.
            for (k in 0 until 4) bits = bits or ((bytes[i * 4 + k].toInt() and 0xFF) shl (8 * k))
            Float.fromBits(bits)
        }
    }
}
