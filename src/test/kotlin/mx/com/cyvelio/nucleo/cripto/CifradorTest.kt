/*
 * Checks that CifradorAndroidKeystore gives back what it encrypted, even through a new instance
 * with the same alias. Any flipped bit, a cut, or another alias makes descifrar throw
 * DatosIlegibles.
 */
package mx.com.cyvelio.nucleo.cripto

import mx.com.cyvelio.android.CorredorApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.experimental.xor

/** The cipher of what the app keeps on the phone (Keystore stand-in, as the app installs it). */
@RunWith(CorredorApp::class)
class CifradorTest {
    @Test
    fun loCifradoSeLeeYLoAlteradoOIncompletoEsIlegible() {
        val cifrador = CifradorAndroidKeystore("prueba.cifrador")
        val datos = "{\"empleado_id\":\"e-1\",\"nombre\":\"José\"}".encodeToByteArray()
        val cifrado = cifrador.cifrar(datos)
        // The data is 38 bytes (é takes two), so the ciphertext is 12 + 38 + 16 = 66 bytes.
        assertEquals(12 + datos.size + 16, cifrado.size)
        assertFalse(cifrado.decodeToString(throwOnInvalidSequence = false).contains("José"))
        // Encrypting the same data twice gives different bytes.
        assertFalse(cifrado.contentEquals(cifrador.cifrar(datos)))
        assertArrayEquals(datos, CifradorAndroidKeystore("prueba.cifrador").descifrar(cifrado))

        // Flips a bit in the first byte, in the first byte after the 12-byte prefix, and in the
        // last byte.
        for (i in listOf(0, 12, cifrado.size - 1)) {
            val alterado = cifrado.copyOf().also { it[i] = it[i] xor 1 }
            assertThrows(DatosIlegibles::class.java) { cifrador.descifrar(alterado) }
        }
        // 27 bytes is less than the 28 that 12 + 16 needs, even for empty data.
        assertThrows(DatosIlegibles::class.java) { cifrador.descifrar(cifrado.copyOf(27)) }
        assertThrows(DatosIlegibles::class.java) { CifradorAndroidKeystore("prueba.otra").descifrar(cifrado) }
    }
}
