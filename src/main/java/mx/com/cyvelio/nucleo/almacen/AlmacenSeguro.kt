/*
 * Same read and write contract as the preferences store, but leer declares the cryptographic and
 * decoding failures a caller must expect, so a corrupt value surfaces as an exception rather than
 * null.
 */
package mx.com.cyvelio.nucleo.almacen

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import mx.com.cyvelio.nucleo.cripto.DatosIlegibles

/** Almacén de alta sensibilidad. */
interface AlmacenSeguro {
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        DatosIlegibles::class,
    )
    fun leer(clave: String): String?
    fun guardar(clave: String, valor: String?)
}
