/*
 * Exposes the operations on weekly records, adjustments and the "yo" profile, forwarding each to
 * ClienteApi. Week confirmations and adjustment answers need a session employee, whose id goes
 * into the bytes signed with the platform signer; the Base64 signature then travels in the
 * request. The "yo" profile is cached per employee id, and every cache read is ignored unless it
 * belongs to the current session's employee.
 */
package mx.com.cyvelio.nucleo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import mx.com.cyvelio.nucleo.api.ClienteApi
import mx.com.cyvelio.nucleo.api.ItemAjuste
import mx.com.cyvelio.nucleo.api.RespuestaAclaracion
import mx.com.cyvelio.nucleo.api.RespuestaAjustes
import mx.com.cyvelio.nucleo.api.RespuestaConfirmacion
import mx.com.cyvelio.nucleo.api.RespuestaMisSemanas
import mx.com.cyvelio.nucleo.api.SemanaYo
import mx.com.cyvelio.nucleo.api.SolicitudAclarar
import mx.com.cyvelio.nucleo.api.SolicitudConfirmarSemana
import mx.com.cyvelio.nucleo.api.SolicitudResponderAjuste
import mx.com.cyvelio.nucleo.api.Yo
import mx.com.cyvelio.nucleo.cadena.bytesFirmaConfirmacion
import mx.com.cyvelio.nucleo.cadena.bytesFirmaRespuestaAjuste
import mx.com.cyvelio.nucleo.cripto.aBase64
import mx.com.cyvelio.nucleo.sesion.GestorSesion

class Nucleo(
    private val servicios: ServiciosPlataforma,
    val sesion: GestorSesion,
    private val api: ClienteApi,
) {
    /**
     * The limit is clamped to 1..53 before the call, so 0 becomes 1 and 100 becomes 53.
     */
    suspend fun misSemanas(limite: Int = 8): RespuestaMisSemanas =
        api.misSemanas(limite.coerceIn(1, 53))

    suspend fun miSemana(lunes: String): SemanaYo = api.miSemana(lunes)

    /** Confirma de recibida la semana firmando [hashSemana] con la llave. */
    suspend fun confirmarSemana(
        lunes: String,
        hashSemana: String,
        trazoPng: ByteArray,
        idCliente: String,
    ): RespuestaConfirmacion {
        // With no session or no employee, SinSesion is thrown before any signing or network call
        // happens.
        val emp = sesion.actual()?.empleado ?: throw ErrorNucleo.SinSesion()
        // The signed bytes combine the employee id, the Monday and the week hash, so the signature
        // holds only for that exact combination.
        val firma = firmar(bytesFirmaConfirmacion(emp.id, lunes, hashSemana))
        return api.confirmarSemana(
            lunes,
            SolicitudConfirmarSemana(
                hashSemana,
                firma.aBase64(),
                trazoPng.aBase64(),
                idCliente,
            ),
        )
    }

    /** Pide aclaración sobre la semana. */
    suspend fun aclararSemana(lunes: String, texto: String, idCliente: String): RespuestaAclaracion {
        // Only a session's presence is checked here, since no signature is made; the text is
        // trimmed before sending.
        sesion.actual() ?: throw ErrorNucleo.SinSesion()
        return api.aclararSemana(lunes, SolicitudAclarar(texto.trim(), idCliente))
    }

    // ── Ajustes ──────────────────────────────────────────────────────

    suspend fun misAjustes(porResponder: Boolean, cursor: String? = null): RespuestaAjustes =
        api.misAjustes(if (porResponder) "pendiente" else null, cursor)

    /** Responde a un ajuste con la [decision] firmada; el comentario, si lo hay, es de 1 a 500 caracteres. */
    suspend fun responderAjuste(
        ajusteId: String,
        decision: DecisionAjuste,
        comentario: String?,
        idCliente: String,
    ): ItemAjuste {
        val emp = sesion.actual()?.empleado ?: throw ErrorNucleo.SinSesion()
        // Null is accepted, but an empty string or one of 501 characters fails with
        // IllegalArgumentException, before any signing is attempted.
        require(comentario == null || comentario.length in 1..500) {
            "El comentario es de 1 a 500 caracteres"
        }
        val firma = firmar(
            bytesFirmaRespuestaAjuste(ajusteId, emp.id, decision.clave, comentario),
        )
        // The decision key and comment sent here are the same values that were signed.
        return api.responderAjuste(
            ajusteId,
            SolicitudResponderAjuste(
                decision = decision.clave,
                comentario = comentario,
                firma = firma.aBase64(),
                idCliente = idCliente,
            ),
        )
    }

    // ── Internos ─────────────────────────────────────────────────────

    private suspend fun firmar(bytes: ByteArray): ByteArray = try {
        servicios.firmador.firmar(bytes)
    } catch (e: CancellationException) {
        // Cancellation is rethrown unchanged so that coroutine cancellation is not reported as a
        // key error.
        throw e
    } catch (e: Exception) {
        // Any other signer failure is wrapped as ErrorNucleo.Llave, keeping the cause.
        throw ErrorNucleo.Llave(e)
    }

    // ── "Yo" con caché ───────────────────────────────────────────────

    /**
     * "Yo" en vivo. Si es del empleado de la sesión, se le quitan los documentos pendientes
     * que ya están en caché como aceptados por ese mismo empleado, y el resultado se guarda
     * en caché.
     */
    suspend fun yo(): Yo {
        // The profile is fetched before the session is checked; with no session or a different
        // employee, it is returned unfiltered and not cached.
        val yo = api.yo()
        val emp = sesion.actual()?.empleado
        if (emp != null && emp.id == yo.empleado.id) {
            return enCache {
                // Accepted documents cached for another employee count as none; with pending A and
                // B and A accepted, only B remains.
                val aceptados = leerCache(CLAVE_DOCS, CacheDocumentos.serializer())
                    ?.takeIf { it.empleadoId == emp.id }?.documentos.orEmpty()
                    .map { it.id }.toSet()
                val pendientes = yo.documentosPendientes.filterNot { it.id in aceptados }
                val filtrado = yo.copy(documentosPendientes = pendientes)
                guardarCache(CLAVE_YO, CacheYo.serializer(), CacheYo(emp.id, filtrado))
                filtrado
            }
        }
        return yo
    }

    /** Lee el "yo" cacheado del empleado de la sesión; o null si no hay. */
    suspend fun yoGuardado(): Yo? = withContext(servicios.io) {
        // This runs on servicios.io and yields null when there is no session employee.
        val emp = sesion.actual()?.empleado ?: return@withContext null
        // A cached entry saved for a different employee yields null instead of that employee's
        // data.
        leerCache(CLAVE_YO, CacheYo.serializer())?.takeIf { it.empleadoId == emp.id }?.yo
    }

    private companion object {
        const val CLAVE_YO = "cache.yo"
        const val CLAVE_DOCS = "cache.documentos_aceptados"
    }
}
