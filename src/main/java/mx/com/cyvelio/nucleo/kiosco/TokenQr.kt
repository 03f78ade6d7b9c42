/*
 * Turns a millisecond timestamp into a step number with paso, signs that step with a secret in
 * token, and joins prefix, kiosk id and token in texto, so the token only changes when the step
 * changes.
 */
package mx.com.cyvelio.nucleo.kiosco

import mx.com.cyvelio.nucleo.cripto.aBase32
import mx.com.cyvelio.nucleo.cripto.hmacSha256

/**
 * Token rotatorio del QR: el kiosco muestra `prefijo:kioscoId:token`, con un token que
 * rota cada [PASO_S] segundos: `paso = floor(epoch(ms) / (pasoS * 1000))` y
 * `token = base32(HMAC-SHA256(secreto, pasoBigEndian)).take(n)`.
 *
 * El HMAC lo hace [hmacSha256]. El paso de 64 bits va **big-endian**.
 */
object TokenQr {
    /**
     * Step length in seconds; for example, an epoch of 65000 ms gives step 2 (65000 floorDiv
     * 30000).
     */
    const val PASO_S = 30

    /** Paso discreto = epoch(UTC, ms) / (pasoS*1000). División entera (floor). */
    fun paso(epochMs: Long, pasoS: Int = PASO_S): Long =
        epochMs.floorDiv(pasoS * 1000L)

    /** Token rotatorio: base32(HMAC-SHA256(secreto, pasoBigEndian)).take(n). */
    fun token(secreto: ByteArray, paso: Long, caracteres: Int = 10): String {
        // Byte i holds bits 56−8i through 63−8i, so step 2 becomes 00 00 00 00 00 00 00 02.
        val msg = ByteArray(8) { i -> (paso ushr (8 * (7 - i))).toByte() } // big-endian
        // take keeps at most caracteres characters of the encoded digest.
        return hmacSha256(secreto, msg).aBase32().take(caracteres)
    }

    /** Texto que se dibuja en el QR: `prefijo:kioscoId:token`. */
    fun texto(prefijo: String, kioscoId: String, token: String): String = "$prefijo:$kioscoId:$token"
}
