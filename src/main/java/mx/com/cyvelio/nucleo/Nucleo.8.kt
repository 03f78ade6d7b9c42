/*
 * Nucleo works over the injected platform services: it discards rejected check-ins and keeps
 * best-effort JSON caches in the secure store. Cache access goes through enCache, which runs each
 * block on the services' io dispatcher behind a single mutex. Cache failures never reach the
 * caller.
 */
package mx.com.cyvelio.nucleo

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.almacen.leerOpcional
import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.api.jsonNucleo

class Nucleo internal constructor(
    private val servicios: ServiciosPlataforma,
) {
    /**
     * Descarta una checada en estado `rechazada` definitivamente:
     * borra su entrada de la cola y su foto local. Una checada que
     * no esté en estado `rechazada` (o ya no exista) se ignora y
     * se devuelve null.
     */
    suspend fun descartarRechazada(idCliente: String): Unit? = withContext(servicios.io) {
        // The photo is deleted only when cola returns an id. A null id gives a null result and no
        // deletion.
        val fotoId = cola.descartarRechazada(idCliente)
        if (fotoId != null) {
            fotos.borrar(fotoId)
            // Returning Unit instead of null tells the caller that the discard happened.
            Unit
        } else {
            null
        }
    }

    // Un Mutex serializa el acceso a las claves de caché del almacén
    // seguro.
    private val candadoCache = Mutex()

    /**
     * The lock is taken before switching to io, so blocks run one at a time. The block itself does
     * not suspend and runs entirely inside the lock.
     */
    private suspend fun <T> enCache(bloque: () -> T): T =
        candadoCache.withLock { withContext(servicios.io) { bloque() } }

    // Lecturas/escrituras best-effort del caché: un fallo al leer
    // degrada a "no hay caché", un fallo al guardar se ignora.

    private fun <T> leerCache(clave: String, serializer: KSerializer<T>): T? {
        val texto = servicios.almacenSeguro.leerOpcional(clave) ?: return null
        // Stored text that is malformed or shaped differently yields null, just like a missing
        // key.
        return runCatching { jsonNucleo.decodeFromString(serializer, texto) }.getOrNull()
    }

    private fun <T> guardarCache(clave: String, serializer: KSerializer<T>, valor: T) {
        runCatching { servicios.almacenSeguro.guardar(clave, jsonNucleo.encodeToString(serializer, valor)) }
    }

    /**
     * Saving null for a key clears it. Each key is cleared in its own runCatching, so one failure
     * does not stop the other two.
     */
    private fun borrarCaches() {
        runCatching { servicios.almacenSeguro.guardar("cache.yo", null) }
        runCatching { servicios.almacenSeguro.guardar("cache.documentos_aceptados", null) }
        runCatching { servicios.almacenSeguro.guardar("cache.mis_checadas", null) }
    }

    // Lo que se guarda en caché junto con la lista de documentos:
    // de quién son.
    @Serializable
    private data class CacheDocumentos(
        @SerialName("empleado_id") val empleadoId: String,
        val documentos: List<DocumentoLegal>,
    )

    private companion object
}
