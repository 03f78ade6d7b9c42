/*
 * Creates a biometric-gated P-256 signing key in the Android Keystore under an alias, then signs
 * data with it after a strong-biometric prompt. crearLlave generates the pair and returns only the
 * encoded public key. firmar loads the private key, prepares an ECDSA Signature and passes it to
 * BiometricPrompt as a CryptoObject, so the signature is usable only once the prompt succeeds.
 * Prompt outcomes are mapped to ResultadoHuella values and delivered by resuming a suspended
 * coroutine. Every Keystore access reopens the store through almacen().
 */
package mx.com.cyvelio.android.huella

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import mx.com.cyvelio.nucleo.patron.DisponibilidadHuella
import mx.com.cyvelio.nucleo.patron.ProveedorHuella
import mx.com.cyvelio.nucleo.patron.ResultadoHuella
import mx.com.cyvelio.nucleo.patron.TextosHuella

/**
 * Implementación de [ProveedorHuella] sobre BiometricPrompt + Keystore Android.
 *
 * La llave P-256 se genera con `setUserAuthenticationRequired(true)` y
 * `setInvalidatedByBiometricEnrollment(true)`: cualquier huella nueva la invalida
 * de forma permanente.
 *
 * Cada uso la desbloquea un BiometricPrompt de **CryptoObject**.
 *
 * @param actividad la Activity de primer plano (FragmentActivity). El Prompt no puede mostrarse
 * sin ella; si no está disponible → [ResultadoHuella.Fallo].
 */
class ProveedorHuellaAndroid(
    contexto: Context,
    private val actividad: () -> FragmentActivity?,
) : ProveedorHuella {

    /**
     * Only the application context is kept, so no Activity is held here; the foreground Activity
     * is asked for through actividad on each firmar call.
     */
    private val app = contexto.applicationContext

    /**
     * Computed once, when the provider is constructed.
     */
    override val nombreDispositivo: String = nombreDelModelo()

    override fun disponibilidad(): DisponibilidadHuella {
        val mgr = BiometricManager.from(app)
        // Only BIOMETRIC_STRONG is checked, the same class the key and the prompt require. Any
        // other status, such as no hardware, maps to NO_DISPONIBLE.
        return when (mgr.canAuthenticate(Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> DisponibilidadHuella.DISPONIBLE
            // Hay hardware pero no hay huellas inscritas
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> DisponibilidadHuella.SIN_HUELLAS
            else -> DisponibilidadHuella.NO_DISPONIBLE
        }
    }

    /**
     * Runs on the IO dispatcher because Keystore generation can block. Generation errors are not
     * caught and propagate to the caller. Calling it twice for one alias leaves only the second
     * key, so the first public key stops matching any private key.
     */
    override suspend fun crearLlave(alias: String): ByteArray = withContext(Dispatchers.IO) {
        val ks = almacen()
        // Reemplaza cualquier llave previa con el mismo alias (re-vinculación)
        if (ks.containsAlias(alias)) ks.deleteEntry(alias)

        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            // Huella nueva ⇒ llave invalidada
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                // Constraint por-uso (desbloqueo fresco por ceremonia); API 30+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Below API 30 this call is skipped and the key relies only on
                    // setUserAuthenticationRequired(true).
                    setUserAuthenticationParameters(
                        0, // timeout 0 ⇒ autentica cada uso (key-per-use)
                        KeyProperties.AUTH_BIOMETRIC_STRONG,
                    )
                }
            }
            .build()

        // generateKeyPair stores the pair under alias as a side effect. The returned pair is
        // discarded and the public key is read back from the entry's certificate.
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVEEDOR).apply {
            initialize(spec)
            generateKeyPair()
        }
        // La pública se exporta; nunca sale la privada.
        almacen().getCertificate(alias).publicKey.encoded
    }

    override suspend fun firmar(
        alias: String,
        datos: ByteArray,
        textos: TextosHuella,
    ): ResultadoHuella {
        // Without a foreground Activity the prompt cannot be shown, so this returns Fallo before
        // touching the Keystore.
        val act = actividad() ?: return ResultadoHuella.Fallo(FALLO)

        val signature = try {
            val key = withContext(Dispatchers.IO) {
                // A missing alias yields null and is reported as LlaveInvalidada, so callers see
                // the same result for a deleted key and an invalidated one.
                almacen().getKey(alias, null) as? PrivateKey
            } ?: return ResultadoHuella.LlaveInvalidada
            Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
        } catch (e: KeyPermanentlyInvalidatedException) {
            // initSign throws this after a new fingerprint is enrolled. It is a
            // GeneralSecurityException subtype, so it must be caught before the broader handler.
            return ResultadoHuella.LlaveInvalidada
        } catch (e: GeneralSecurityException) {
            return ResultadoHuella.Fallo(FALLO)
        }

        // BiometricPrompt is created and started on the main thread.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                val prompt = BiometricPrompt(
                    act,
                    ContextCompat.getMainExecutor(act),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(
                            resultado: BiometricPrompt.AuthenticationResult,
                        ) {
                            // datos reach the signature only here, after authentication has
                            // unlocked the key for this use.
                            val r = try {
                                val s = resultado.cryptoObject?.signature
                                if (s != null) {
                                    s.update(datos)
                                    ResultadoHuella.Firmada(s.sign())
                                } else {
                                    ResultadoHuella.Fallo(FALLO)
                                }
                            } catch (e: GeneralSecurityException) {
                                ResultadoHuella.Fallo(FALLO)
                            }
                            // The isActive check keeps a late callback from resuming a coroutine
                            // that was already cancelled.
                            if (cont.isActive) cont.resume(r)
                        }

                        override fun onAuthenticationError(codigo: Int, texto: CharSequence) {
                            // onAuthenticationFailed is not overridden, so a rejected finger only
                            // lets the prompt keep waiting; only terminal errors reach this
                            // mapping.
                            val r = when (codigo) {
                                BiometricPrompt.ERROR_TIMEOUT,
                                BiometricPrompt.ERROR_USER_CANCELED,
                                BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                                BiometricPrompt.ERROR_CANCELED,
                                -> ResultadoHuella.Cancelada
                                // Temporary and permanent lockout are both reported as Bloqueada.
                                BiometricPrompt.ERROR_LOCKOUT,
                                BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
                                -> ResultadoHuella.Bloqueada
                                // Sin huellas inscritas ⇒ llave invalidada
                                BiometricPrompt.ERROR_NO_BIOMETRICS ->
                                    ResultadoHuella.LlaveInvalidada
                                else -> ResultadoHuella.Fallo(FALLO)
                            }
                            if (cont.isActive) cont.resume(r)
                        }
                    },
                )

                // A negative button text is required when only biometrics are allowed, which is
                // why textos.cancelar is always set.
                val info = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(textos.titulo)
                    .apply { textos.subtitulo?.let { setSubtitle(it) } }
                    .setNegativeButtonText(textos.cancelar)
                    .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
                    // Sin confirmación explícita tras reconocer la huella
                    .setConfirmationRequired(false)
                    .build()

                prompt.authenticate(info, BiometricPrompt.CryptoObject(signature))

                // Cancelling the calling coroutine closes the prompt on the UI thread. Any error
                // callback this causes is dropped by the isActive checks.
                cont.invokeOnCancellation {
                    act.runOnUiThread { prompt.cancelAuthentication() }
                }
            }
        }
    }

    /**
     * All errors are swallowed, so a missing alias or an unavailable Keystore leaves the caller
     * unaffected.
     */
    override fun borrarLlave(alias: String) {
        try {
            almacen().deleteEntry(alias)
        } catch (e: Throwable) {
            // best-effort
        }
    }

    /**
     * Returns a fresh instance each time; load(null) must run before the AndroidKeyStore can be
     * queried.
     */
    private fun almacen(): KeyStore = KeyStore.getInstance(PROVEEDOR).apply { load(null) }

    private companion object {
        const val PROVEEDOR = "AndroidKeyStore"
        const val FALLO =
            "No pudimos usar la huella en este teléfono. Inténtalo de nuevo o entra con tu contraseña."

        /** Nombre legible del dispositivo. */
        fun nombreDelModelo(): String {
            val fabricante = Build.MANUFACTURER?.trim().orEmpty()
            val modelo = Build.MODEL?.trim().orEmpty()
            // Avoids repeating the maker: with fabricante "Abc", modelo "Abc X1" stays "Abc X1"
            // and modelo "X1" becomes "Abc X1". A null or blank maker yields just the model.
            val base = when {
                fabricante.isEmpty() -> modelo
                modelo.startsWith(fabricante, ignoreCase = true) -> modelo
                else -> "$fabricante $modelo"
            }
            // If both values are blank the name falls back to "Android". The result is capped at
            // 80 characters.
            return base.ifBlank { "Android" }.take(80)
        }
    }
}
