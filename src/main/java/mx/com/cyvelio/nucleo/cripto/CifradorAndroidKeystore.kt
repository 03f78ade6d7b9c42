/*
 * Encrypts with AES-256-GCM under one non-extractable key per alias in the AndroidKeyStore. The
 * key is created on first use (never by the constructor). Output is the 12-byte IV chosen by the
 * keystore followed by the ciphertext and its 16-byte tag; input that is too short or fails the
 * tag check becomes DatosIlegibles, any other failure propagates.
 */
package mx.com.cyvelio.nucleo.cripto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** [CifradorLocal] con una llave AES-256-GCM del AndroidKeyStore guardada bajo [alias]. */
class CifradorAndroidKeystore(private val alias: String) : CifradorLocal {

    override fun cifrar(datos: ByteArray): ByteArray {
        val cifra = Cipher.getInstance(TRANSFORMACION)
        cifra.init(Cipher.ENCRYPT_MODE, llave())
        return cifra.iv + cifra.doFinal(datos)
    }

    override fun descifrar(datos: ByteArray): ByteArray {
        if (datos.size < LARGO_IV + LARGO_TAG) throw DatosIlegibles("Datos cifrados incompletos")
        val cifra = Cipher.getInstance(TRANSFORMACION)
        cifra.init(Cipher.DECRYPT_MODE, llave(), GCMParameterSpec(LARGO_TAG * 8, datos, 0, LARGO_IV))
        return try {
            cifra.doFinal(datos, LARGO_IV, datos.size - LARGO_IV)
        } catch (e: AEADBadTagException) {
            throw DatosIlegibles("Datos alterados o cifrados con otra llave", e)
        }
    }

    /** La llave del alias; se crea la primera vez que hace falta. */
    @Synchronized
    private fun llave(): SecretKey {
        val almacen = KeyStore.getInstance(PROVEEDOR).apply { load(null) }
        (almacen.getKey(alias, null) as? SecretKey)?.let { return it }
        val parametros = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVEEDOR)
            .apply { init(parametros) }
            .generateKey()
    }

    private companion object {
        const val PROVEEDOR = "AndroidKeyStore"
        const val TRANSFORMACION = "AES/GCM/NoPadding"
        const val LARGO_IV = 12
        const val LARGO_TAG = 16
    }
}
