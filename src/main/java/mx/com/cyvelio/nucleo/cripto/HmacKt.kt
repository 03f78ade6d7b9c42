/*
 * Computes HMAC-SHA256 with the in-house sha256 and encodes bytes as unpadded Base32.
 */
@file:JvmName("HmacKt")

package mx.com.cyvelio.nucleo.cripto

/**
 * HMAC-SHA256 (RFC 2104), implementado sobre el [Sha256] propio.
 */
public fun hmacSha256(clave: ByteArray, mensaje: ByteArray): ByteArray {
    val b = 64
    // Keys over 64 bytes are hashed down to 32 bytes, and copyOf then zero-pads the key to the
    // 64-byte block.
    val k = (if (clave.size > b) sha256(clave) else clave).copyOf(b)
    val ipad = ByteArray(b) { (k[it].toInt() xor 0x36).toByte() }
    val opad = ByteArray(b) { (k[it].toInt() xor 0x5c).toByte() }
    return sha256(opad + sha256(ipad + mensaje))
}

private const val ALFABETO_BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

/**
 * Base32 (RFC 4648, sin relleno).
 */
public fun ByteArray.aBase32(): String {
    val salida = StringBuilder((size * 8 + 4) / 5)
    var buffer = 0
    var bits = 0
    for (valor in this) {
        buffer = (buffer shl 8) or (valor.toInt() and 0xff)
        bits += 8
        while (bits >= 5) {
            salida.append(ALFABETO_BASE32[(buffer ushr (bits - 5)) and 0x1F])
            bits -= 5
        }
        // Drops the emitted bits so the buffer stays under 13 bits. One byte emits one character
        // and leaves 3 bits, which the tail step pads with 2 zero bits.
        buffer = buffer and ((1 shl bits) - 1)
    }
    if (bits > 0) {
        salida.append(ALFABETO_BASE32[(buffer shl (5 - bits)) and 0x1F])
    }
    return salida.toString()
}
