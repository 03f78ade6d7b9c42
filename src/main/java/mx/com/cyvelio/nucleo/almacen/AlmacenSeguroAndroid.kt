/*
 * Implements the secure store on Android: guardar encrypts the UTF-8 bytes, Base64-encodes them
 * and commits to a private preferences file, and leer reverses each step. Base64 failures become
 * DatosIlegibles, while cipher errors propagate from CifradorLocal, so callers wanting tolerance
 * use leerOpcional.
 */
package mx.com.cyvelio.nucleo.almacen

import android.content.Context
import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import mx.com.cyvelio.nucleo.cripto.CifradorLocal
import mx.com.cyvelio.nucleo.cripto.DatosIlegibles

/**
 * Implementación Android del almacén seguro: los valores se cifran con `CifradorLocal` y se
 * guardan en SharedPreferences como Base64. Cada escritura usa `commit` (síncrono).
 */
class AlmacenSeguroAndroid(contexto: Context, private val cifrador: CifradorLocal) : AlmacenSeguro {
    /**
     * A separate file name keeps ciphertext apart from the plain preferences file.
     */
    private val prefs = contexto.getSharedPreferences("cyvelio.seguro", Context.MODE_PRIVATE)

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        DatosIlegibles::class,
    )
    override fun leer(clave: String): String? {
        // A missing key returns null before any decryption, so absence never throws.
        val cifrado = prefs.getString(clave, null) ?: return null
        val crudo = try {
            Base64.decode(cifrado, Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            // Texto fuera del alfabeto Base64: dato corrupto.
            throw DatosIlegibles("Valor guardado con formato desconocido", e)
        }
        // Bytes decode as UTF-8, matching encodeToByteArray in guardar.
        return cifrador.descifrar(crudo).decodeToString()
    }

    override fun guardar(clave: String, valor: String?) {
        val editor = prefs.edit()
        if (valor == null) {
            editor.remove(clave)
        } else {
            // NO_WRAP leaves out line breaks, so the stored string decodes back exactly.
            val cifrado = Base64.encodeToString(cifrador.cifrar(valor.encodeToByteArray()), Base64.NO_WRAP)
            editor.putString(clave, cifrado)
        }
        // commit blocks until written, and a false result raises IllegalStateException instead of
        // losing the value silently.
        check(editor.commit()) { "No se pudo guardar en el almacenamiento seguro" }
    }
}
