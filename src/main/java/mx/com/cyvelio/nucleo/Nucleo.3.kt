/*
 * Records the acceptance of legal documents and keeps small local caches that belong to one
 * employee. Acceptance takes this path: the active session, a signature from the device signer,
 * the API call, an optional consent call to the face engine, and then updates to the cached
 * accepted-documents list and the cached "yo" page. Each cache entry carries an employee id and is
 * ignored when it differs from the session's employee. Coroutine cancellation is always rethrown,
 * while other failures are either mapped to ErrorNucleo or turned into null.
 */
package mx.com.cyvelio.nucleo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import mx.com.cyvelio.nucleo.api.AtestacionActivacion
import mx.com.cyvelio.nucleo.api.ClienteApi
import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.api.SolicitudAceptacion
import mx.com.cyvelio.nucleo.api.VersionApp
import mx.com.cyvelio.nucleo.cadena.bytesFirmaAceptacion
import mx.com.cyvelio.nucleo.cripto.aBase64
import mx.com.cyvelio.nucleo.rostro.RostroEmpleado
import mx.com.cyvelio.nucleo.sesion.GestorSesion

// This file is an excerpt of the Nucleo class. It holds the code that caches
// person records, requests device activation attestation, and records the
// acceptance of legal documents together with the list of accepted documents.
// Members used here but declared in other parts of the class:
//   val config: ConfigNucleo
//   val cola: ColaChecadas
//   private suspend fun <T> enCache(bloque: () -> T): T
//   private fun <T> leerCache(clave: String, s: KSerializer<T>): T?
//   private fun <T> guardarCache(clave: String, s: KSerializer<T>, valor: T)
//   private class CacheDocumentos
//   private class CachePersonas
//   private class CacheYo
//   private class Persona
class Nucleo internal constructor(
    private val servicios: ServiciosPlataforma,
    val version: VersionApp,
    val sesion: GestorSesion,
    private val api: ClienteApi,
    private val rostro: RostroEmpleado,
) {

    // ======================================================================
    // Caché local de datos de persona
    // ======================================================================

    /**
     * Recuerda los datos de un empleado en el caché de personas. Antes de agregar la
     * entrada se conservan solo las personas de empleados con checadas pendientes.
     */
    private fun recordarPersona(empleadoId: String, p: Persona) {
        // Pending ids come from the queue, so the cached person map is trimmed before each write.
        // For example, with cache {A, B}, pending {B} and a save for C, the result is {B, C}; the
        // new person is kept even when it has no pending entry.
        val pendientes = cola.pendientesPorEmpleado().keys
        val anteriores = leerCache("cola.personas", CachePersonas.serializer())?.personas.orEmpty()
        val podadas = anteriores.filterKeys { it in pendientes }
        // Map plus pair replaces any earlier entry for the same empleadoId, so each employee keeps
        // one record.
        guardarCache("cola.personas", CachePersonas.serializer(), CachePersonas(podadas + (empleadoId to p)))
    }

    /**
     * Intenta obtener una atestación de activación con timeout corto. Si no responde a
     * tiempo o falla, devuelve null.
     */
    private suspend fun atestacionActivacion(hashSolicitud: ByteArray): AtestacionActivacion? =
        try {
            // After TIMEOUT_INTEGRIDAD_MS the block is cancelled and this returns null instead of
            // throwing.
            withTimeoutOrNull(TIMEOUT_INTEGRIDAD_MS) { config.integridad.atestacionActivacion(hashSolicitud) }
        } catch (cancelada: CancellationException) {
            // Rethrowing lets cancellation of the caller stop this coroutine instead of being
            // reported as a missing attestation.
            throw cancelada
        } catch (otra: Exception) {
            // Any other provider failure is treated like a timeout, so callers see only an
            // attestation or null.
            null
        }

    /**
     * Acepta un documento legal firmándolo con la llave del dispositivo. Requiere sesión.
     *
     * Si el documento aceptado es un `consentimiento_biometrico`, además se registra
     * el consentimiento en el motor de rostro (consentimientoAceptado).
     */
    suspend fun aceptarDocumento(documento: DocumentoLegal) {
        // Without a session nothing is signed or sent.
        val sesionActual = sesion.actual() ?: throw ErrorNucleo.SinSesion()
        val firma = try {
            // The signed bytes combine document id, session employee id and markdown content, so a
            // signature cannot be reused for another employee or text.
            servicios.firmador.firmar(bytesFirmaAceptacion(documento.id, sesionActual.empleado.id, documento.contenidoMd))
        } catch (cancelado: CancellationException) {
            throw cancelado
        } catch (otros: Exception) {
            // The signer's failure is kept as the cause inside ErrorNucleo.Llave.
            throw ErrorNucleo.Llave(otros)
        }

        // If the API call throws, the face engine and the caches stay unchanged.
        api.aceptar(SolicitudAceptacion(documentoId = documento.id, firma = firma.aBase64()))

        // La aceptación del consentimiento biométrico se registra también en el motor de rostro.
        if (documento.tipo == "consentimiento_biometrico") {
            // Only this exact tipo value triggers the consent call, and it passes the document's
            // version.
            rostro.consentimientoAceptado(documento.id, documento.version)
        }

        // Refleja la aceptación en el caché.
        enCache {
            // An entry saved for another employee counts as empty, so it is overwritten rather
            // than merged.
            val cacheActual = leerCache("cache.documentos_aceptados", CacheDocumentos.serializer())
                ?.takeIf { it.empleadoId == sesionActual.empleado.id }
            // Reemplaza el documento del mismo tipo por el recién aceptado.
            val sustituidos = (cacheActual?.documentos ?: emptyList())
                .filterNot { it.tipo == documento.tipo } + documento
            // With [aviso v1, terminos v1] cached, accepting terminos v2 saves [aviso v1, terminos
            // v2], which leaves at most one document per tipo. The cached "yo" page for the same
            // employee then drops the accepted id from its pending documents.
            guardarCache("cache.documentos_aceptados", CacheDocumentos.serializer(),
                CacheDocumentos(sesionActual.empleado.id, sustituidos))
            // Y la página "yo" cacheada deja de mostrar este documento como pendiente.
            leerCache("cache.yo", CacheYo.serializer())
                ?.takeIf { it.empleadoId == sesionActual.empleado.id }
                ?.let { cacheada ->
                    guardarCache("cache.yo", CacheYo.serializer(), cacheada.copy(
                        yo = cacheada.yo.copy(documentosPendientes =
                            cacheada.yo.documentosPendientes.filterNot { it.id == documento.id })))
                }
        }
    }

    /**
     * Documentos aceptados por el empleado de la sesión actual, leídos del caché local;
     * vacíos si no hay sesión o caché.
     */
    suspend fun documentosAceptados(): List<DocumentoLegal> = withContext(servicios.io) {
            // The cache read runs on servicios.io, and with no session it returns empty without
            // reading.
            val sesionActual = sesion.actual() ?: return@withContext emptyList()
            // An entry saved for a different employee also yields an empty list.
            leerCache("cache.documentos_aceptados", CacheDocumentos.serializer())
                ?.takeIf { it.empleadoId == sesionActual.empleado.id }?.documentos
                ?: emptyList()
        }

    private companion object {
        /** Tope en milisegundos del intento de atestación de activación. */
        const val TIMEOUT_INTEGRIDAD_MS = 10_000L
    }
}
