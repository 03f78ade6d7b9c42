/*
 * Wraps the v1 HTTP API as typed suspend calls. Each public method encodes its body with
 * jsonNucleo and hands it to enviar, and leer decodes a successful reply. enviar gets an access
 * token from the GestorSesion, renewing first if there is none, sends through solicitar, and
 * retries exactly once after a 401 with a renewed token. Any other non-2xx status becomes
 * ErrorNucleo.Api. The refresh call goes straight to solicitar, so a 401 on refresh returns null
 * instead of recursing. Two Ktor clients share one engine: http prefixes the base and adds
 * plugins, and httpExterno takes absolute URLs with the upload timeout.
 */
package mx.com.cyvelio.nucleo.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.reloj.RelojOficial
import mx.com.cyvelio.nucleo.sesion.EstadoSesion
import mx.com.cyvelio.nucleo.sesion.GestorSesion

/**
 * Cliente HTTP de la API v1.
 *
 * Cada llamada autenticada inyecta `Authorization: Bearer <access>`. Ante **401** la
 * renovación se delega al [GestorSesion]; el propio POST de refresh no pasa por esa
 * renovación (sin recursión). Si no se obtiene un acceso nuevo ⇒ [ErrorNucleo.SesionVencida].
 *
 * Cada respuesta pasa por el plugin de hora del servidor, que recibe [reloj].
 */
class ClienteApi(
    urlBase: String,
    motor: HttpClientEngine,
    private val reloj: RelojOficial,
    private val sesion: GestorSesion,
    tiempos: TiemposRed = TiemposRed(),
    versionApp: VersionApp = VersionApp(null),
) {
    /**
     * Trailing slashes are removed because every route starts with "/"; a base of "api/" plus
     * "/v1/yo" would otherwise produce "api//v1/yo".
     */
    private val base = urlBase.trimEnd('/')

    private val http = HttpClient(motor) {
        // Because Ktor does not throw on non-2xx, a 401 reaches enviar as an ordinary response,
        // which is what makes the single renewal retry possible.
        expectSuccess = false // los errores se mapean aquí, no por excepción implícita
        // Request and socket timeouts both use peticionMs, so a stalled read is cut off at the
        // same limit as the whole call.
        install(HttpTimeout) {
            connectTimeoutMillis = tiempos.conexionMs
            requestTimeoutMillis = tiempos.peticionMs
            socketTimeoutMillis = tiempos.peticionMs
        }
        install(horaServidor) { this.reloj = this@ClienteApi.reloj }
        install(encabezadoVersion) { this.version = versionApp }
    }

    /** Cliente **sin** la base de la API: para subir y descargar por la URL ABSOLUTA que da
     *  el servidor, sin re-prefijarla. Mismo motor que [http]. */
    private val httpExterno = HttpClient(motor) {
        // This client also lets errors through as responses, so subirFoto can read the status
        // itself and build its own Problema.
        expectSuccess = false
        // subidaFotoMs governs both photo uploads and descargar, since both run on this client.
        install(HttpTimeout) {
            connectTimeoutMillis = tiempos.conexionMs
            requestTimeoutMillis = tiempos.subidaFotoMs
            socketTimeoutMillis = tiempos.subidaFotoMs
        }
    }

    // ---- Alta de dispositivo — sin token ----

    suspend fun activar(s: SolicitudActivacion): RespuestaActivacion =
        leer(
            enviar(HttpMethod.Post, "/v1/empleados/activar", json(SolicitudActivacion.serializer(), s), autenticado = false),
            RespuestaActivacion.serializer(),
        )

    /**
     * The invitation token travels in a JSON body and no Authorization header is sent, so this
     * works before any session exists.
     */
    suspend fun consultarInvitacion(token: String): ConsultaInvitacion =
        leer(
            enviar(
                HttpMethod.Post, "/v1/empleados/activar/consultar",
                json(SolicitudConsultaInvitacion.serializer(), SolicitudConsultaInvitacion(token)),
                autenticado = false,
            ),
            ConsultaInvitacion.serializer(),
        )

    // ---- Sesión propia ----

    /** Cierre best-effort: los fallos se ignoran. */
    suspend fun cerrarSesion(refresh: String) {
        // Any exception from enviar is discarded, including ErrorNucleo.Api for a non-2xx status
        // and session errors, and the response is never read. Cancellation is still passed on.
        runCatching {
            enviar(
                HttpMethod.Post, "/v1/auth/logout",
                json(SolicitudRefresh.serializer(), SolicitudRefresh(refresh)), autenticado = false,
            )
        }.onFailure { if (it is CancellationException) throw it }
    }

    /** Refresh para el [GestorSesion]: null ⇒ 401. */
    internal suspend fun refrescar(refresh: String): RespuestaSesion? {
        // refrescar calls solicitar directly with no token, so the refresh POST carries no
        // Authorization header and can never trigger another renewal.
        val cuerpo = json(SolicitudRefresh.serializer(), SolicitudRefresh(refresh))
        val r = solicitar(HttpMethod.Post, "/v1/auth/refresh", cuerpo, token = null, consulta = emptyMap())
        // A 401 becomes null so the GestorSesion can treat the refresh token as rejected; any
        // other non-2xx status throws with the parsed problem.
        if (r.status == HttpStatusCode.Unauthorized) return null
        if (r.status.isSuccess()) return leer(r, RespuestaSesion.serializer())
        throw ErrorNucleo.Api(r.problemaDe())
    }

    /**
     * Authenticated GET; a 401 is retried once with a renewed token before it surfaces as an
     * error.
     */
    suspend fun yo(): Yo = leer(enviar(HttpMethod.Get, "/v1/yo"), Yo.serializer())

    /**
     * The response body is ignored; only a success status matters, and failures throw from enviar.
     */
    suspend fun aceptar(s: SolicitudAceptacion) {
        enviar(HttpMethod.Post, "/v1/yo/aceptaciones", json(SolicitudAceptacion.serializer(), s))
    }

    // ---- Checador ----

    suspend fun misChecadas(desde: String, hasta: String): List<ChecadaServidor> =
        leer(
            enviar(
                HttpMethod.Get, "/v1/yo/checadas",
                consulta = mapOf("desde" to desde, "hasta" to hasta),
            ),
            ListSerializer(ChecadaServidor.serializer()),
        )

    /**
     * A single event is posted to its own route, while lote groups several in one request.
     */
    suspend fun checada(c: ChecadaCuerpo): ResultadoChecada =
        leer(enviar(HttpMethod.Post, "/v1/checadas", json(ChecadaCuerpo.serializer(), c)), ResultadoChecada.serializer())

    suspend fun lote(eventos: List<ChecadaCuerpo>): RespuestaLote {
        // The check runs before any network call: an empty list or one of 101 events throws
        // IllegalArgumentException.
        require(eventos.size in 1..MAX_LOTE) { "El lote debe tener entre 1 y $MAX_LOTE eventos" }
        return leer(
            enviar(HttpMethod.Post, "/v1/checadas/lote", json(LoteChecadas.serializer(), LoteChecadas(eventos))),
            RespuestaLote.serializer(),
        )
    }

    suspend fun subirFoto(destino: RespuestaUrlSubida, jpeg: ByteArray) {
        // The server-supplied Content-Type is looked up case-insensitively, so "content-type" or
        // "Content-Type" both match; if it is absent the body is sent as image/jpeg.
        val mime = destino.encabezados.entries
            .firstOrNull { it.key.equals("content-type", ignoreCase = true) }?.value ?: "image/jpeg"
        // The upload runs inside protegido, the same wrapper solicitar uses for API calls.
        val r = protegido {
            val req = HttpRequestBuilder().apply {
                url(destino.url)
                // The server's method name is uppercased before parsing, so "put" becomes PUT.
                method = HttpMethod.parse(destino.metodo.uppercase())
                for ((n, v) in destino.encabezados) {
                    // Content-Type and Content-Length are skipped because Ktor takes both from the
                    // ByteArrayContent body and rejects them as plain headers.
                    if (!n.equals("content-type", ignoreCase = true) && !n.equals("content-length", ignoreCase = true)) header(n, v)
                }
                setBody(ByteArrayContent(jpeg, ContentType.parse(mime)))
            }
            // httpExterno sends to destino.url exactly as given, without the API base or an
            // Authorization header.
            httpExterno.prepareRequest(req).execute()
        }
        if (!r.status.isSuccess()) {
            // Errors here are not parsed with problemaDe; a 403, for example, becomes code
            // "subida_foto_fallida" with detail ending "(403)".
            throw ErrorNucleo.Api(Problema(status = r.status.value, codigo = "subida_foto_fallida", detail = "No se pudo subir la foto (${r.status.value})"))
        }
    }

    // ---- Semanas ----

    suspend fun misSemanas(limite: Int = 8): RespuestaMisSemanas =
        leer(
            enviar(HttpMethod.Get, "/v1/yo/semanas", consulta = mapOf("limite" to limite.toString())),
            RespuestaMisSemanas.serializer(),
        )

    /**
     * lunes is interpolated into the path unencoded, so it must already be a valid path segment.
     */
    suspend fun miSemana(lunes: String): SemanaYo =
        leer(enviar(HttpMethod.Get, "/v1/yo/semanas/$lunes"), SemanaYo.serializer())

    suspend fun confirmarSemana(lunes: String, s: SolicitudConfirmarSemana): RespuestaConfirmacion =
        leer(
            enviar(HttpMethod.Post, "/v1/yo/semanas/$lunes/confirmar", json(SolicitudConfirmarSemana.serializer(), s)),
            RespuestaConfirmacion.serializer(),
        )

    suspend fun aclararSemana(lunes: String, s: SolicitudAclarar): RespuestaAclaracion =
        leer(
            enviar(HttpMethod.Post, "/v1/yo/semanas/$lunes/aclarar", json(SolicitudAclarar.serializer(), s)),
            RespuestaAclaracion.serializer(),
        )

    // ---- Ajustes ----

    suspend fun misAjustes(estado: String?, cursor: String? = null, limite: Int = 50): RespuestaAjustes {
        // Only non-null filters become query parameters, but limite is always sent; estado null
        // with cursor "abc" yields cursor=abc&limite=50.
        val q = buildMap {
            if (estado != null) put("estado", estado)
            if (cursor != null) put("cursor", cursor)
            put("limite", limite.toString())
        }
        return leer(enviar(HttpMethod.Get, "/v1/yo/ajustes", consulta = q), RespuestaAjustes.serializer())
    }

    /**
     * id is placed in the path as given, and the updated ItemAjuste is returned.
     */
    suspend fun responderAjuste(id: String, s: SolicitudResponderAjuste): ItemAjuste =
        leer(
            enviar(HttpMethod.Post, "/v1/yo/ajustes/$id/responder", json(SolicitudResponderAjuste.serializer(), s)),
            ItemAjuste.serializer(),
        )

    // ---- Push ----

    suspend fun registrarPush(s: SolicitudPush) {
        // Like aceptar, this relies only on a success status and discards the body.
        enviar(HttpMethod.Post, "/v1/yo/push", json(SolicitudPush.serializer(), s))
    }

    suspend fun borrarPush() {
        enviar(HttpMethod.Delete, "/v1/yo/push")
    }

    // ---- De sus solicitudes ----

    suspend fun misSolicitudes(estado: String?, cursor: String?, limite: Int = 50): PaginaSolicitudes {
        // The map is built the same way as in misAjustes, and cursor has no default here, so
        // callers must pass it explicitly.
        val q = buildMap {
            if (estado != null) put("estado", estado)
            if (cursor != null) put("cursor", cursor)
            put("limite", limite.toString())
        }
        return leer(enviar(HttpMethod.Get, "/v1/yo/solicitudes", consulta = q), PaginaSolicitudes.serializer())
    }

    suspend fun miSolicitud(id: String): Solicitud =
        leer(enviar(HttpMethod.Get, "/v1/yo/solicitudes/$id"), Solicitud.serializer())

    suspend fun cancelarSolicitud(id: String, c: CuerpoCancelar): Solicitud =
        leer(
            enviar(HttpMethod.Post, "/v1/yo/solicitudes/$id/cancelar", json(CuerpoCancelar.serializer(), c)),
            Solicitud.serializer(),
        )

    suspend fun rutaSolicitud(tipo: String): RutaSolicitud =
        leer(enviar(HttpMethod.Get, "/v1/yo/solicitudes/ruta", consulta = mapOf("tipo" to tipo)), RutaSolicitud.serializer())

    // ---- Ausencias ----

    suspend fun misAusencias(
        desde: String? = null,
        hasta: String? = null,
        estado: String? = null,
    ): RespuestaAusencias {
        // There is no limite here; with every argument null the map is empty and no query string
        // is added.
        val q = buildMap {
            if (desde != null) put("desde", desde)
            if (hasta != null) put("hasta", hasta)
            if (estado != null) put("estado", estado)
        }
        return leer(enviar(HttpMethod.Get, "/v1/yo/ausencias", consulta = q), RespuestaAusencias.serializer())
    }

    suspend fun miAusencia(id: String): DetalleAusencia =
        leer(enviar(HttpMethod.Get, "/v1/yo/ausencias/$id"), DetalleAusencia.serializer())

    // ---- Alta de ausencias y solicitudes ----

    suspend fun saldoVacaciones(): SaldoVacaciones =
        leer(enviar(HttpMethod.Get, "/v1/yo/vacaciones"), SaldoVacaciones.serializer())

    suspend fun misFestivos(anio: Int? = null): RespuestaFestivos {
        // anio is sent only when given; otherwise the server picks the year.
        val q = if (anio != null) mapOf("anio" to anio.toString()) else emptyMap()
        return leer(enviar(HttpMethod.Get, "/v1/yo/festivos", consulta = q), RespuestaFestivos.serializer())
    }

    suspend fun tiposPermiso(): RespuestaTiposPermiso =
        leer(enviar(HttpMethod.Get, "/v1/yo/tipos-permiso"), RespuestaTiposPermiso.serializer())

    suspend fun solicitarVacaciones(c: CuerpoVacaciones): ResultadoCreacion =
        leer(
            enviar(HttpMethod.Post, "/v1/yo/solicitudes/vacaciones", json(CuerpoVacaciones.serializer(), c)),
            ResultadoCreacion.serializer(),
        )

    suspend fun solicitarPermiso(c: CuerpoPermiso): ResultadoCreacion =
        leer(
            enviar(HttpMethod.Post, "/v1/yo/solicitudes/permiso", json(CuerpoPermiso.serializer(), c)),
            ResultadoCreacion.serializer(),
        )

    suspend fun solicitarIncapacidad(c: CuerpoIncapacidad): ResultadoCreacion =
        leer(
            enviar(HttpMethod.Post, "/v1/yo/solicitudes/incapacidad", json(CuerpoIncapacidad.serializer(), c)),
            ResultadoCreacion.serializer(),
        )

    /**
     * The result is the same RespuestaUrlSubida type that subirFoto accepts as its destination.
     */
    suspend fun urlSubidaDocumento(sha256: String, bytes: Int): RespuestaUrlSubida =
        leer(
            enviar(
                HttpMethod.Post, "/v1/yo/ausencias/documentos/url-subida",
                json(SolicitudUrlDocumento.serializer(), SolicitudUrlDocumento(sha256, bytes)),
            ),
            RespuestaUrlSubida.serializer(),
        )

    /**
     * This POST has no body, so solicitar sets no content at all.
     */
    suspend fun confirmarDocumento(ausenciaId: String): RespuestaConfirmarDocumento =
        leer(
            enviar(HttpMethod.Post, "/v1/yo/ausencias/$ausenciaId/documento/confirmar"),
            RespuestaConfirmarDocumento.serializer(),
        )

    // ---- Reconocimiento facial ----

    /** El rostro autorizado del empleado. */
    suspend fun miRostro(): RostroYo = leer(enviar(HttpMethod.Get, "/v1/yo/rostro"), RostroYo.serializer())

    /** Comunica al servidor los rechazos faciales. */
    suspend fun enviarRechazos(rechazos: List<RechazoRostro>): RespuestaRechazos =
        leer(
            enviar(HttpMethod.Post, "/v1/yo/rostro/rechazos", json(LoteRechazos.serializer(), LoteRechazos(rechazos))),
            RespuestaRechazos.serializer(),
        )

    /** Descarga un recurso por su **URL absoluta** dada por el servidor. Sin la base de la
     *  API y sin Authorization. */
    suspend fun descargar(url: String): ByteArray = descargarFirmada(httpExterno, url)

    // ---- Transporte ----

    /**
     * Envía una llamada protegida con el refresh transaccional:
     *  - Acceso vigente ⇒ 401 ⇒ [renovar] (un solo intento; el POST de refresh es interno,
     *    no pasa por esta renovación).
     *  - Sin acceso ⇒ [renovar] ANTES de pegar.
     *  - Status no-OK ⇒ [ErrorNucleo.Api].
     */
    private suspend fun enviar(
        metodo: HttpMethod,
        ruta: String,
        cuerpo: String? = null,
        autenticado: Boolean = true,
        consulta: Map<String, String> = emptyMap(),
    ): HttpResponse {
        // For authenticated calls with no current access token, renovar(null) runs before the
        // first request; unauthenticated calls always send no token.
        var acceso = if (autenticado) sesion.accesoVigente() ?: renovar(rechazado = null) else null
        var r = solicitar(metodo, ruta, cuerpo, acceso, consulta)
        // Only authenticated calls retry; if the retried request also returns 401, it falls
        // through to the ErrorNucleo.Api throw below.
        if (autenticado && r.status == HttpStatusCode.Unauthorized) {
            // Un solo reintento tras renovar el acceso rechazado.
            acceso = renovar(rechazado = acceso)
            r = solicitar(metodo, ruta, cuerpo, acceso, consulta)
        }
        // Any 2xx status is returned unread, so leer or the caller decides how to consume the
        // body.
        if (r.status.isSuccess()) return r
        throw ErrorNucleo.Api(r.problemaDe())
    }

    /** Delega al GestorSesion. null ⇒ [ErrorNucleo.SesionVencida]. */
    @Throws(ErrorNucleo.SesionVencida::class)
    private suspend fun renovar(rechazado: String?): String {
        // Without a current session nothing is renewed; the NoDisponible state raises
        // AlmacenNoDisponible and any other state raises SinSesion.
        if (sesion.actual() == null) {
            // No hay sesión que renovar: almacén inútil o simplemente sin sesión.
            throw if (sesion.estado.value is EstadoSesion.NoDisponible) ErrorNucleo.AlmacenNoDisponible()
            else ErrorNucleo.SinSesion()
        }
        // refrescar is passed to the GestorSesion as the way to exchange a refresh token.
        // rechazado tells it which access token the server refused, or null when none existed. A
        // null result becomes SesionVencida.
        return sesion.renovar(rechazado) { rt -> refrescar(rt) }
            ?: throw ErrorNucleo.SesionVencida()
    }

    private suspend fun solicitar(
        metodo: HttpMethod,
        ruta: String,
        cuerpo: String?,
        token: String?,
        consulta: Map<String, String>,
    ): HttpResponse =
        protegido {
            http.prepareRequest(
                HttpRequestBuilder().apply {
                    // ruta must start with "/", because base has had its trailing slashes removed.
                    url("$base$ruta")
                    method = metodo
                    // Identifica el canal de la petición como la app.
                    header("X-Cliente", "app")
                    // With no token, no Authorization header is sent; the refresh call and the
                    // unauthenticated calls rely on this.
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    // Each map entry is added as a URL query parameter, which Ktor encodes.
                    for ((nombre, valor) in consulta) parameter(nombre, valor)
                    // Bodies are always already-serialized JSON strings sent as application/json;
                    // GET and DELETE calls pass null and send no body.
                    if (cuerpo != null) setBody(TextContent(cuerpo, ContentType.Application.Json))
                },
            ).execute()
        }

    /**
     * All request bodies use the shared jsonNucleo configuration, so encoding stays consistent
     * with how leerJson decodes responses.
     */
    private fun <T> json(serializador: KSerializer<T>, valor: T): String = jsonNucleo.encodeToString(serializador, valor)

    /**
     * leer only forwards to leerJson; enviar has already checked the status before the body
     * reaches here.
     */
    private suspend fun <T : Any> leer(response: HttpResponse, serializador: KSerializer<T>): T =
        response.leerJson(serializador)

    /**
     * MAX_LOTE caps lote, whose require rejects lists longer than 100.
     */
    companion object {
        /** Máximo de eventos por lote. */
        const val MAX_LOTE = 100
    }
}
