/*
 * Fetches an employee's registered reference photo through the kiosk API, checks its SHA-256
 * against the value the API reports, and keeps the shown (cropped) bytes in a bounded in-memory
 * least-recently-used map keyed by reference id. Every call still asks the API for the reference
 * metadata; only download and crop are skipped on a hit. The mutex guards only map access, so two
 * concurrent misses for the same id may both download.
 */
package mx.com.cyvelio.nucleo.kiosco

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.cripto.sha256Hex
import mx.com.cyvelio.nucleo.rostro.MotorRostros

/**
 * Obtiene la foto registrada de la persona identificada por el kiosco y la vuelve a
 * verificar (hash) localmente.
 *
 * Las fotos se recuerdan recortadas y ya verificadas dentro de la misma sesion para no
 * re-descargar la referencia de una persona misma—si el mismo empleado es el único match
 * en frames consecutivos, la descarga ocurriria solo una vez. Los recortes solo se
 * guardan en memoria.
 */
class FotosRegistradasKiosco(
    private val api: ClienteKiosco,
    private val motor: MotorRostros,
    /** Cantidad maxima de fotos recordadas. */
    private val maximo: Int = MAXIMO,
) {
    companion object {
        const val MAXIMO = 20
    }

    private val candado = Mutex()

    /** Orden de acceso por clave (mas reciente al final). */
    private val recientes = LinkedHashMap<String, ByteArray>()

    /**
     * La foto recortada y ya verificada (hash) de [empleadoId], descargandola si
     * no esta en el cache de la sesion. null si no tiene foto registrada o si el hash no
     * coincide; propaga cualquier otro error. El hash cubre el archivo original; el recorte
     * se cachea y se muestra tal cual. Si el recorte falla se usa el original.
     */
    suspend fun de(empleadoId: String): ByteArray? {
        val referencia = try {
            api.fotoReferencia(empleadoId)
        } catch (e: ErrorNucleo.Api) {
            // A 404 means the employee has no registered photo; every other API error propagates.
            if (e.status == 404) return null
            throw e
        }
        // The key is the reference id, not the employee id, so a new reference for the same
        // employee misses the cache.
        recordada(referencia.id)?.let { return it }

        val original = api.descargar(referencia.url)
        if (sha256Hex(original) != referencia.sha256.lowercase()) {
            // Nothing is cached on a mismatch, so the next call downloads and checks again.
            return null // alterada o corrompida: no se toma como la registrada
        }
        return (try {
            motor.recortarParaMostrar(original)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: original)
            .also { recordar(referencia.id, it) }
    }

    private suspend fun recordada(referenciaId: String): ByteArray? = candado.withLock {
        // LinkedHashMap keeps insertion order, so removing and reinserting makes this the newest
        // entry and leaves the least recently used at the front.
        recientes.remove(referenciaId)?.also { recientes[referenciaId] = it } // mueve al final
    }

    private suspend fun recordar(referenciaId: String, foto: ByteArray) = candado.withLock {
        recientes.remove(referenciaId)
        recientes[referenciaId] = foto
        // Evicts from the front; with maximo 20, storing a 21st id drops the oldest one.
        while (recientes.size > maximo) recientes.remove(recientes.keys.first())
    }

    /** Descarta todas las fotos recordadas. */
    suspend fun olvidar() = candado.withLock { recientes.clear() }

    internal suspend fun enMemoria() = candado.withLock { recientes.size }
}
