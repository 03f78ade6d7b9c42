/*
 * Encodes a row-major array of 8-bit gray levels as a complete PNG byte array. grises prefixes
 * each row with a filter byte, compresses the rows with zlib and wraps header, data and end marker
 * in chunks checked by crc32. zlib writes one fixed-Huffman DEFLATE block through EscritorBits,
 * encoding runs of equal bytes as copies at distance 1, and appends adler32. Only the constant
 * tables are shared; each call builds its own bit writer.
 */
package mx.com.cyvelio.nucleo.ui.firma

/**
 * Codificador mínimo de PNG en escala de grises de 8 bits.
 *
 * Implementa CRC-32 y Adler-32 y usa un bloque DEFLATE fijo.
 */
object Png {
    private val FIRMA = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    )

    /**
     * Lookup table for byte-at-a-time CRC, built once when the object initializes.
     */
    private val TABLA_CRC: IntArray = IntArray(256).also { tabla ->
        for (n in tabla.indices) {
            var c = n
            repeat(8) {
                c = if (c and 1 == 1) -306674912 xor (c ushr 1) else c ushr 1
            }
            tabla[n] = c
        }
    }

    fun grises(ancho: Int, alto: Int, grises: ByteArray): ByteArray {
        // These bounds keep ancho * alto and the filtered buffer well within Int range.
        require(ancho in 1..4096 && alto in 1..4096) { "Dimensiones fuera de rango" }
        require(grises.size == ancho * alto) {
            "Se esperaban ${ancho * alto} bytes"
        }
        // Each row gets a leading filter byte of zero, so a 600-wide image has 601-byte rows.
        val filtradas = ByteArray((ancho + 1) * alto)
        for (y in 0 until alto) {
            val destino = y * (ancho + 1)
            filtradas[destino] = 0
            grises.copyInto(
                destination = filtradas,
                destinationOffset = destino + 1,
                startIndex = y * ancho,
                endIndex = (y + 1) * ancho,
            )
        }

        val ihdr = ByteArray(13).also { encabezado ->
            escribirEntero(encabezado, 0, ancho)
            escribirEntero(encabezado, 4, alto)
            encabezado[8] = 8
            encabezado[9] = 0
            encabezado[10] = 0
            encabezado[11] = 0
            encabezado[12] = 0
        }

        // Chunks must appear in this order: signature, header, image data, end.
        return FIRMA +
            bloque("IHDR", ihdr) +
            bloque("IDAT", zlib(filtradas)) +
            bloque("IEND", ByteArray(0))
    }

    /**
     * Lays out length, four-byte type, data and CRC, hence data.size + 12 bytes; the type must
     * encode to exactly four bytes, and the CRC covers type and data but not length.
     */
    private fun bloque(tipo: String, datos: ByteArray): ByteArray {
        val identificador = tipo.encodeToByteArray()
        return ByteArray(datos.size + 12).also { bloque ->
            escribirEntero(bloque, 0, datos.size)
            identificador.copyInto(bloque, destinationOffset = 4)
            datos.copyInto(bloque, destinationOffset = 8)
            val crc = crc32(identificador + datos).toInt()
            escribirEntero(bloque, datos.size + 8, crc)
        }
    }

    /**
     * Big-endian: 600 becomes 00 00 02 58.
     */
    private fun escribirEntero(destino: ByteArray, inicio: Int, valor: Int) {
        destino[inicio] = (valor ushr 24).toByte()
        destino[inicio + 1] = (valor ushr 16).toByte()
        destino[inicio + 2] = (valor ushr 8).toByte()
        destino[inicio + 3] = valor.toByte()
    }

    fun crc32(datos: ByteArray): Long {
        // Starts from all ones and inverts at the end; the mask returns the 32 bits as a
        // non-negative Long.
        var crc = 0xFFFF_FFFF.toInt()
        for (dato in datos) {
            crc = TABLA_CRC[(crc xor dato.toInt()) and 0xFF] xor (crc ushr 8)
        }
        return crc.inv().toLong() and 0xFFFF_FFFFL
    }

    fun adler32(datos: ByteArray): Long {
        // Empty input returns 1, because uno starts at 1 and dos at 0.
        var uno = 1L
        var dos = 0L
        for (dato in datos) {
            uno = (uno + (dato.toInt() and 0xFF)) % 65_521L
            dos = (dos + uno) % 65_521L
        }
        return (dos shl 16) or uno
    }

    /** zlib + bloque fijo de Huffman + correspondencias mediante LZ77. */
    fun zlib(datos: ByteArray): ByteArray {
        val writer = EscritorBits()
        // Header fields go least-significant bit first, while escribirHuffman sends codes
        // most-significant bit first.
        writer.escribir(1, 1) // último bloque
        writer.escribir(1, 2) // Huffman fijo

        var indice = 0
        // Each run of equal bytes is sent as one literal followed by copies of the byte just
        // written.
        while (indice < datos.size) {
            val actual = datos[indice]
            literal(writer, actual.toInt() and 0xFF)
            val desde = indice
            indice += 1
            while (indice < datos.size && datos[indice] == actual) indice += 1

            // Repeticiones del byte recién escrito
            var pendiente = indice - desde - 1
            // Copies shorter than 3 cannot be encoded, so up to two leftover repeats become
            // literals. A run of 262 is one literal, then copies of 258 and 3; a run of 260 is one
            // literal, a copy of 258 and one literal.
            while (pendiente >= 3) {
                val longitud = minOf(pendiente, 258)
                repeticion(writer, longitud)
                pendiente -= longitud
            }
            repeat(pendiente) { literal(writer, actual.toInt() and 0xFF) }
        }

        // Symbol 256 ends the block and must follow all data.
        codigoFijo(writer, 256)
        val deflate = writer.bytes()
        val adler = adler32(datos).toInt()
        // Two zlib header bytes, the DEFLATE stream, then the big-endian Adler-32 of the
        // uncompressed input.
        return ByteArray(deflate.size + 6).also { resultado ->
            resultado[0] = 0x78.toByte()
            resultado[1] = 0x01.toByte()
            deflate.copyInto(resultado, destinationOffset = 2)
            escribirEntero(resultado, deflate.size + 2, adler)
        }
    }

    private fun literal(writer: EscritorBits, valor: Int) {
        codigoFijo(writer, valor)
    }

    private fun repeticion(writer: EscritorBits, largo: Int) {
        // Picks the largest base not above largo: for 20 that is 19 at index 12, so symbol 269
        // with two extra bits holding 1.
        val indice = BASES_LARGO.indexOfLast { it <= largo }
        codigoFijo(writer, indice + 257)
        if (EXTRA_LARGO[indice] > 0) {
            writer.escribir(largo - BASES_LARGO[indice], EXTRA_LARGO[indice])
        }
        // Código de distancia 0: distancia 1, repite el byte anterior.
        writer.escribirHuffman(codigo = 0, cantidad = 5)
    }

    /**
     * Gives the fixed code for a symbol: 8 bits for 0–143, 9 for 144–255, 7 for 256–279 and 8
     * above.
     */
    private fun codigoFijo(writer: EscritorBits, simbolo: Int) {
        when (simbolo) {
            in 0..143 -> writer.escribirHuffman(0b00110000 + simbolo, 8)
            in 144..255 -> writer.escribirHuffman(0b110010000 + (simbolo - 144), 9)
            in 256..279 -> writer.escribirHuffman(simbolo - 256, 7)
            else -> writer.escribirHuffman(0b11000000 + (simbolo - 280), 8)
        }
    }

    /**
     * Fills each byte from its least-significant bit upward.
     */
    private class EscritorBits {
        private val salida = ArrayList<Byte>(4_096)
        private var actual = 0
        private var bits = 0

        fun escribir(valor: Int, cantidad: Int) {
            repeat(cantidad) { index -> bit((valor ushr index) and 1) }
        }

        fun escribirHuffman(codigo: Int, cantidad: Int) {
            for (index in cantidad - 1 downTo 0) {
                bit((codigo ushr index) and 1)
            }
        }

        private fun bit(valor: Int) {
            actual = actual or (valor shl bits)
            bits += 1
            if (bits == 8) {
                salida.add(actual.toByte())
                actual = 0
                bits = 0
            }
        }

        fun bytes(): ByteArray {
            // Flushes a partial last byte, leaving its unused high bits zero.
            if (bits > 0) {
                salida.add(actual.toByte())
                actual = 0
                bits = 0
            }
            return salida.toByteArray()
        }
    }

    /**
     * Paired by index with EXTRA_LARGO: entry i belongs to length symbol 257 + i, whose extra bits
     * are added to this base.
     */
    private val BASES_LARGO = intArrayOf(
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258
    )
    private val EXTRA_LARGO = intArrayOf(
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0
    )
}
