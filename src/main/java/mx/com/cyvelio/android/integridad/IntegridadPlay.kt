/*
 * Supplies Play Integrity tokens bound to a request hash, for both signed payloads and activation
 * attestation. Both public entry points reduce their input to a hex hash and call token. Token
 * gets the shared prepared provider from proveedor, which holds a mutex, and asks it for a token.
 * The prepared provider is cached in a volatile field: precalentar fills it early on an IO scope,
 * and token clears it on the invalid-provider error so the next attempt prepares again. Every
 * failure reaches the caller as null, except cancellation, which is rethrown.
 */
package mx.com.cyvelio.android.integridad

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityException
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mx.com.cyvelio.android.plataforma.esperar
import mx.com.cyvelio.nucleo.api.AtestacionActivacion
import mx.com.cyvelio.nucleo.api.Integridad
import mx.com.cyvelio.nucleo.cripto.aHex
import mx.com.cyvelio.nucleo.cripto.sha256Hex
import mx.com.cyvelio.nucleo.sincronizacion.ProveedorIntegridad

/**
 * Implementación de [ProveedorIntegridad] sobre Play Integrity API (Standard).
 *
 * Mantiene un proveedor preparado y obtiene un token de integridad vinculado al hash de los
 * bytes firmados.
 *
 * Si el proveedor quedó inválido, se reprepara y se reintenta una vez. Cualquier fallo
 * definitivo se devuelve como null.
 *
 * @param proyectoCloud número de proyecto de Google Cloud enlazado a Play (requerido por la API).
 */
class IntegridadPlay(contexto: Context, private val proyectoCloud: Long) : ProveedorIntegridad {

    /**
     * Built from the application context so the manager never holds a reference to an activity.
     */
    private val gestor: StandardIntegrityManager =
        IntegrityManagerFactory.createStandard(contexto.applicationContext)
    /**
     * Serializes preparation so that concurrent callers wait for one prepare instead of each
     * starting their own.
     */
    private val candado = Mutex()
    /**
     * SupervisorJob keeps one failed warm-up from cancelling the scope for later launches.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var proveedor: StandardIntegrityTokenProvider? = null

    /**
     * Prepara el proveedor de integridad en segundo plano; los fallos se ignoran.
     */
    fun precalentar() {
        alcance.launch { runCatching { proveedor() } }
    }

    override suspend fun obtener(bytesFirmados: ByteArray): Integridad? {
        // Here the signed bytes are hashed with SHA-256 first, while atestacionActivacion receives
        // a finished hash and only hex-encodes it.
        val hash = sha256Hex(bytesFirmados)
        val token = token(hash) ?: return null
        return Integridad.PlayIntegrity(token)
    }

    override suspend fun atestacionActivacion(hashSolicitud: ByteArray): AtestacionActivacion? {
        // El mismo proveedor/token de Play Integrity, vinculado al hash de la solicitud.
        val hash = hashSolicitud.aHex()
        val token = token(hash) ?: return null
        return AtestacionActivacion.PlayIntegrity(token)
    }

    /** Prepara (una sola vez) el proveedor de tokens de integridad. */
    private suspend fun proveedor(): StandardIntegrityTokenProvider = candado.withLock {
        // Checked inside the lock, so a caller that waited behind a preparation finds the cached
        // provider and reuses it.
        proveedor ?: run {
            val preparado = gestor.prepareIntegrityToken(
                PrepareIntegrityTokenRequest.builder()
                    .setCloudProjectNumber(proyectoCloud)
                    .build(),
            ).esperar()
            // Cached only after esperar returns. If preparation throws, the field stays null and
            // the next call tries again.
            preparado.also { proveedor = it }
        }
    }

    /**
     * Obtiene un token para [hashHex]; si el proveedor quedó inválido, lo reprepara y reintenta
     * una vez. Devuelve null ante cualquier fallo definitivo.
     */
    private suspend fun token(hashHex: String): String? {
        // On attempt 0 an invalid provider is discarded and the loop continues. On attempt 1 every
        // error returns null, so there are at most two requests and two preparations.
        repeat(2) { intento ->
            try {
                val token = proveedor().request(
                    StandardIntegrityTokenRequest.builder().setRequestHash(hashHex).build(),
                ).esperar().token()
                return token
            } catch (e: StandardIntegrityException) {
                // -19: el proveedor de tokens quedó inválido.
                if (e.errorCode == -19 && intento < 1) {
                    // Descartarlo para volver a preparar antes del siguiente intento.
                    proveedor = null
                    // Leaves only this iteration of the lambda, so the loop moves on to attempt 1,
                    // which prepares a fresh provider.
                    return@repeat
                }
                return null
            } catch (e: CancellationException) {
                // Rethrown so that cancellation propagates instead of being turned into null by
                // the generic catch below.
                throw e
            } catch (e: Exception) {
                return null
            }
        }
        return null
    }
}
