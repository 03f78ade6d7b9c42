/*
 * Computes SHA-256 in one pass. It pads the message to 64-byte blocks, expands each block into a
 * 64-word schedule, and runs 64 rounds that fold into eight running hash words. The hash words
 * start from a copy of H0, so the shared tables are never changed and calls are independent. All
 * arithmetic is on Int, and its two's-complement wraparound gives the mod 2^32 additions.
 */
package mx.com.cyvelio.nucleo.cripto

/**
 * Implementacion propia de SHA-256 (FIPS 180-4).
 */
internal object Sha256 {
    fun digest(mensaje: ByteArray): ByteArray {
        val h = H0.copyOf()
        val longitudBits = mensaje.size.toLong() * 8L
        // 1 byte del marcador 0x80, relleno de ceros y 8 bytes de longitud,
        // llevado a multiplos de 64 bytes (512 bits).
        val total = ((mensaje.size + 1 + 8 + 63) / 64) * 64
        // A 55-byte message fits in one block (55+1+8=64), while 56 bytes rounds up to 128. copyOf
        // supplies the zero fill.
        val m = mensaje.copyOf(total)
        m[mensaje.size] = 0x80.toByte()
        for (i in 0 until 8) {
            // Writes the bit length big-endian into the last 8 bytes, so a 3-byte message stores
            // 24 in the final byte.
            m[total - 1 - i] = (longitudBits ushr (i * 8)).toByte()
        }
        val w = IntArray(64)
        var desplazamiento = 0
        while (desplazamiento < total) {
            for (i in 0 until 16) {
                val p = desplazamiento + i * 4
                // Words are read big-endian, and masking each byte with 0xFF stops sign extension
                // from reaching the higher bits.
                w[i] = ((m[p].toInt() and 0xFF) shl 24) or
                    ((m[p + 1].toInt() and 0xFF) shl 16) or
                    ((m[p + 2].toInt() and 0xFF) shl 8) or
                    (m[p + 3].toInt() and 0xFF)
            }
            for (i in 16 until 64) {
                // ushr keeps these shifts logical, and the Int sums wrap as mod 2^32.
                val s0 = w[i - 15].rotateRight(7) xor
                    w[i - 15].rotateRight(18) xor
                    (w[i - 15] ushr 3)
                val s1 = w[i - 2].rotateRight(17) xor
                    w[i - 2].rotateRight(19) xor
                    (w[i - 2] ushr 10)
                w[i] = w[i - 16] + s0 + w[i - 7] + s1
            }
            var a = h[0]
            var b = h[1]
            var c = h[2]
            var d = h[3]
            var e = h[4]
            var f = h[5]
            var g = h[6]
            var hh = h[7]
            for (i in 0 until 64) {
                val s1 = e.rotateRight(6) xor e.rotateRight(11) xor e.rotateRight(25)
                val ch = (e and f) xor (e.inv() and g)
                val temp1 = hh + s1 + ch + K[i] + w[i]
                val s0 = a.rotateRight(2) xor a.rotateRight(13) xor a.rotateRight(22)
                val maj = (a and b) xor (a and c) xor (b and c)
                val temp2 = s0 + maj
                hh = g
                g = f
                f = e
                e = d + temp1
                d = c
                c = b
                b = a
                a = temp1 + temp2
            }
            // Adding the round results back into h chains the blocks, so the final hash depends on
            // every block.
            h[0] += a
            h[1] += b
            h[2] += c
            h[3] += d
            h[4] += e
            h[5] += f
            h[6] += g
            h[7] += hh
            desplazamiento += 64
        }
        val salida = ByteArray(32)
        for (i in 0 until 8) {
            // Serializes the eight words big-endian into 32 bytes, and toByte keeps the low 8 bits
            // of each shift.
            salida[i * 4] = (h[i] ushr 24).toByte()
            salida[i * 4 + 1] = (h[i] ushr 16).toByte()
            salida[i * 4 + 2] = (h[i] ushr 8).toByte()
            salida[i * 4 + 3] = h[i].toByte()
        }
        return salida
    }

    /**
     * The values are written as Long literals because some, such as 0xb5c0fbcf, exceed
     * Int.MAX_VALUE. toInt keeps the same 32-bit pattern as a negative Int.
     */
    private val K: IntArray = longArrayOf(
        0x428a2f98L, 0x71374491L, 0xb5c0fbcfL, 0xe9b5dba5L,
        0x3956c25bL, 0x59f111f1L, 0x923f82a4L, 0xab1c5ed5L,
        0xd807aa98L, 0x12835b01L, 0x243185beL, 0x550c7dc3L,
        0x72be5d74L, 0x80deb1feL, 0x9bdc06a7L, 0xc19bf174L,
        0xe49b69c1L, 0xefbe4786L, 0x0fc19dc6L, 0x240ca1ccL,
        0x2de92c6fL, 0x4a7484aaL, 0x5cb0a9dcL, 0x76f988daL,
        0x983e5152L, 0xa831c66dL, 0xb00327c8L, 0xbf597fc7L,
        0xc6e00bf3L, 0xd5a79147L, 0x06ca6351L, 0x14292967L,
        0x27b70a85L, 0x2e1b2138L, 0x4d2c6dfcL, 0x53380d13L,
        0x650a7354L, 0x766a0abbL, 0x81c2c92eL, 0x92722c85L,
        0xa2bfe8a1L, 0xa81a664bL, 0xc24b8b70L, 0xc76c51a3L,
        0xd192e819L, 0xd6990624L, 0xf40e3585L, 0x106aa070L,
        0x19a4c116L, 0x1e376c08L, 0x2748774cL, 0x34b0bcb5L,
        0x391c0cb3L, 0x4ed8aa4aL, 0x5b9cca4fL, 0x682e6ff3L,
        0x748f82eeL, 0x78a5636fL, 0x84c87814L, 0x8cc70208L,
        0x90befffaL, 0xa4506cebL, 0xbef9a3f7L, 0xc67178f2L,
    ).let { arreglo -> IntArray(arreglo.size) { arreglo[it].toInt() } }

    /**
     * Uses the same Long-to-Int conversion as K, and digest copies this array before changing it.
     */
    private val H0: IntArray = longArrayOf(
        0x6a09e667L, 0xbb67ae85L, 0x3c6ef372L, 0xa54ff53aL,
        0x510e527fL, 0x9b05688cL, 0x1f83d9abL, 0x5be0cd19L,
    ).let { arreglo -> IntArray(arreglo.size) { arreglo[it].toInt() } }
}
