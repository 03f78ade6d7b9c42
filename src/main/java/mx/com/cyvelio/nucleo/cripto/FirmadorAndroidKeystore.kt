/*
 * Keeps one non-extractable EC P-256 key per alias in the AndroidKeyStore and signs with
 * SHA256withECDSA. llavePublicaSpki creates the key lazily under the mutex, trying StrongBox on
 * API 28+ and retrying without it when generation throws ProviderException. firmar and
 * nivelSeguridad only read an existing key, so llavePublicaSpki must have run first. Every access
 * loads a fresh KeyStore instance, so the only state shared between calls is the mutex and the
 * keystore entry itself.
 */
package mx.com.cyvelio.nucleo.cripto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Firmador respaldado por un secreto de hardware. Implementa
 * [FirmadorDispositivo] sobre el AndroidKeyStore.
 *
 * Genera un par EC P-256 en el AndroidKeyStore y firma SHA256withECDSA.
 * La llave privada no puede extraerse: solo se firma en el hardware seguro.
 *
 * STRONGBOX: en Android 9 (API 28) o superior pedimos primero una llave con
 * STRONGBOX. Si el dispositivo no lo soporta, caemos de forma transparente a
 * la llave sin STRONGBOX. [nivelSeguridad] reporta cual obtuvimos realmente.
 *
 * El alias identifica al secreto del dispositivo.
 */
public class FirmadorAndroidKeystore(
    private val alias: String = ALIAS,
) : FirmadorDispositivo {

    /**
     * Serializes the check-then-generate step so that concurrent callers on this instance cannot
     * each generate a pair for the same alias.
     */
    private val candado = Mutex()

    override suspend fun llavePublicaSpki(): ByteArray = withContext(Dispatchers.IO) {
        candado.withLock {
            // A pair is generated only when the alias is absent, so later calls return the same
            // public key until borrar deletes the entry.
            if (!almacen().containsAlias(alias)) generar()
            almacen().getCertificate(alias).publicKey.encoded
        }
    }

    override suspend fun firmar(datos: ByteArray): ByteArray = withContext(Dispatchers.IO) {
        // Never creates the key: with no entry, privada returns null and error throws
        // IllegalStateException.
        val llave = privada() ?: error("No existe la llave del dispositivo; activa la app de nuevo")
        Signature.getInstance("SHA256withECDSA").run {
            initSign(llave)
            update(datos)
            sign()
        }
    }

    /**
     * Reporta a que hardware de seguridad se ato la llave. STRONGBOX (solo
     * distinguible en Android 12+) | TEE (hardware seguro) | SOFTWARE.
     */
    override fun nivelSeguridad(): NivelSeguridad {
        return try {
            // A missing key reports DESCONOCIDO, and the catch maps any other failure to
            // DESCONOCIDO as well.
            val llave = privada() ?: return NivelSeguridad.DESCONOCIDO
            val factory = KeyFactory.getInstance(llave.algorithm, PROVEEDOR)
            val info = factory.getKeySpec(llave, KeyInfo::class.java)
            // securityLevel is only read from API 31; before that only hardware versus software
            // can be told apart, so StrongBox keys report TEE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                when (info.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_STRONGBOX -> NivelSeguridad.STRONGBOX
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> NivelSeguridad.TEE
                    KeyProperties.SECURITY_LEVEL_SOFTWARE -> NivelSeguridad.SOFTWARE
                    else -> NivelSeguridad.DESCONOCIDO
                }
            } else {
                @Suppress("DEPRECATION")
                if (info.isInsideSecureHardware) NivelSeguridad.TEE else NivelSeguridad.SOFTWARE
            }
        } catch (e: Exception) {
            NivelSeguridad.DESCONOCIDO
        }
    }

    override fun borrar() {
        // runCatching discards any exception, so borrar never throws.
        runCatching { almacen().deleteEntry(alias) }
    }

    /**
     * load(null) initializes the AndroidKeyStore, which takes no stream or password.
     */
    private fun almacen(): KeyStore = KeyStore.getInstance(PROVEEDOR).apply { load(null) }

    private fun privada(): PrivateKey? = almacen().getKey(alias, null) as? PrivateKey

    private fun generar() {
        // Con STRONGBOX si la API lo permite; si el proveedor lo rechaza
        // (ProviderException), caemos a la llave sin STRONGBOX.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only ProviderException selects the non-StrongBox path; any other exception reaches
            // llavePublicaSpki's caller.
            try {
                generarCon(strongBox = true)
                return
            } catch (e: ProviderException) {
                // sigue al fallback
            }
        }
        generarCon(strongBox = false)
    }

    private fun generarCon(strongBox: Boolean) {
        // The key is limited to signing and verifying with SHA-256 on secp256r1, which matches the
        // SHA256withECDSA that firmar uses.
        val parametros = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .also { if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.setIsStrongBoxBacked(true) }
            .build()
        // Generation stores the pair under alias as a side effect, and the returned KeyPair is
        // dropped.
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVEEDOR)
            .apply { initialize(parametros) }
            .generateKeyPair()
    }

    public companion object {
        /** Alias estable del secreto de hardware del dispositivo. */
        public const val ALIAS: String = "cyvelio.dispositivo"

        /** Alias del secreto de la app del kiosco. */
        public const val ALIAS_KIOSCO: String = "cyvelio.kiosco"

        private const val PROVEEDOR = "AndroidKeyStore"
    }
}
