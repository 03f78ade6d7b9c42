/*
 * Wraps the server API in typed suspend calls built on two Ktor clients that share one engine. The
 * app client carries the timeouts, the horaServidor and encabezadoVersion plugins and a bearer
 * token, and the external client talks to presigned URLs without them. Most endpoint methods
 * encode their body with json and send it through enviar, then decode the reply with leerJson.
 * enviar gets a token from sesion, sends through solicitar, and on a 401 renews the token once and
 * retries, with refrescar as the callback. Photo upload and document download skip enviar and
 * check their status themselves.
 */
package mx.com.cyvelio.nucleo.patron

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.api.CuerpoDecidir
import mx.com.cyvelio.nucleo.api.DetalleAusencia
import mx.com.cyvelio.nucleo.api.Problema
import mx.com.cyvelio.nucleo.api.RespuestaAusencias
import mx.com.cyvelio.nucleo.api.RespuestaPendientes
import mx.com.cyvelio.nucleo.api.SaldoVacaciones
import mx.com.cyvelio.nucleo.api.Solicitud
import mx.com.cyvelio.nucleo.api.SolicitudRefresh
import mx.com.cyvelio.nucleo.api.TiemposRed
import mx.com.cyvelio.nucleo.api.UrlDocumento
import mx.com.cyvelio.nucleo.api.VersionApp
import mx.com.cyvelio.nucleo.api.encabezadoVersion
import mx.com.cyvelio.nucleo.api.horaServidor
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.api.leerJson
import mx.com.cyvelio.nucleo.api.problemaDe
import mx.com.cyvelio.nucleo.api.protegido
import mx.com.cyvelio.nucleo.reloj.RelojOficial

/** Cliente HTTP del API Patrón. Auto-refresh por petición vía [GestorSesionPatron]. */
class ClientePatron(
    urlBase: String,
    motor: HttpClientEngine,
    relojOficial: RelojOficial,
    private val sesion: GestorSesionPatron,
    tiempos: TiemposRed = TiemposRed(),
    versionApp: VersionApp = VersionApp(null),
) {
    private val base = urlBase.trimEnd('/')

    private val http = HttpClient(motor) {
        // Non-2xx replies come back as responses instead of exceptions, so enviar and refrescar
        // can read the status and decide between retrying, returning null or throwing
        // ErrorNucleo.Api.
        expectSuccess = false
        install(HttpTimeout) {
            connectTimeoutMillis = tiempos.conexionMs
            requestTimeoutMillis = tiempos.peticionMs
            // The socket timeout reuses the request budget, so a stalled read fails no later than
            // the whole request would.
            socketTimeoutMillis = tiempos.peticionMs
        }
        // Every response on this client passes through horaServidor, which is bound to the shared
        // relojOficial.
        install(horaServidor) { reloj = relojOficial }
        install(encabezadoVersion) { version = versionApp }
    }

    /** Cliente sin los plugins de la app, para las URL prefirmadas externas. */
    private val httpExterno = HttpClient(motor) {
        // As with the app client, status is checked by the caller. Here subirRostro and
        // descargarDocumento build their own Problema because the external server's body is never
        // parsed.
        expectSuccess = false
        install(HttpTimeout) {
            connectTimeoutMillis = tiempos.conexionMs
            // Request and socket timeouts use subidaFotoMs instead of peticionMs, and only the
            // connect timeout is shared with the app client.
            requestTimeoutMillis = tiempos.subidaFotoMs
            socketTimeoutMillis = tiempos.subidaFotoMs
        }
    }

    /* ----- Sesión ----- */

    suspend fun solicitarRegistro(s: SolicitudRegistro): RespuestaSolicitudRegistro =
        enviar(HttpMethod.Post, "/v1/auth/registro/solicitar", json(SolicitudRegistro.serializer(), s), autenticado = false)
            .leerJson(RespuestaSolicitudRegistro.serializer())

    /**
     * This call is unauthenticated and wraps the bare token in SolicitudConfirmarRegistro before
     * encoding.
     */
    suspend fun confirmarRegistro(token: String): RespuestaSesionUsuario =
        enviar(HttpMethod.Post, "/v1/auth/registro/confirmar", json(SolicitudConfirmarRegistro.serializer(), SolicitudConfirmarRegistro(token)), autenticado = false)
            .leerJson(RespuestaSesionUsuario.serializer())

    /**
     * This call is unauthenticated and sends the espera value wrapped in SolicitudEsperaRegistro.
     */
    suspend fun esperarRegistro(espera: String): RespuestaEsperaRegistro =
        enviar(HttpMethod.Post, "/v1/auth/registro/espera", json(SolicitudEsperaRegistro.serializer(), SolicitudEsperaRegistro(espera)), autenticado = false)
            .leerJson(RespuestaEsperaRegistro.serializer())

    /** Login con correo. Un rechazo del servidor llega como `ErrorNucleo.Api`. */
    suspend fun login(s: SolicitudLogin): RespuestaSesionUsuario =
        enviar(HttpMethod.Post, "/v1/auth/login", json(SolicitudLogin.serializer(), s), autenticado = false)
            .leerJson(RespuestaSesionUsuario.serializer())

    /** Entra con Google, sin autenticar. */
    suspend fun entrarConGoogle(s: SolicitudGoogle): RespuestaAccesoGoogle =
        enviar(HttpMethod.Post, "/v1/auth/google", json(SolicitudGoogle.serializer(), s), autenticado = false)
            .leerJson(RespuestaAccesoGoogle.serializer())

    /** Enrola un dispositivo para entrar con huella. Autenticado: requiere sesión. */
    suspend fun registrarHuella(s: SolicitudRegistroHuella): RespuestaRegistroHuella =
        enviar(HttpMethod.Post, "/v1/auth/huella", json(SolicitudRegistroHuella.serializer(), s))
            .leerJson(RespuestaRegistroHuella.serializer())

    /** Revoca una huella del usuario vigente. Autenticado por bearer. */
    suspend fun quitarHuella(credencialId: String) {
        // credencialId is concatenated into the path as given. The reply body is ignored, and a
        // failure surfaces only as the exception enviar throws.
        enviar(HttpMethod.Delete, "/v1/auth/huella/" + credencialId)
    }

    /** Pide el reto para entrar con huella. Sin autenticar. */
    suspend fun retoHuella(credencialId: String): RespuestaRetoHuella =
        enviar(HttpMethod.Post, "/v1/auth/huella/reto", json(SolicitudRetoHuella.serializer(), SolicitudRetoHuella(credencialId)), autenticado = false)
            .leerJson(RespuestaRetoHuella.serializer())

    /** Entra con una aserción de huella ya firmada por el dispositivo. Sin
     *  autenticar: abre la sesión. Un rechazo del servidor llega como `ErrorNucleo.Api`. */
    suspend fun entrarConHuella(s: SolicitudEntrarHuella): RespuestaAccesoHuella =
        enviar(HttpMethod.Post, "/v1/auth/huella/entrar", json(SolicitudEntrarHuella.serializer(), s), autenticado = false)
            .leerJson(RespuestaAccesoHuella.serializer())

    /** null ante un 401 del refresh. */
    internal suspend fun refrescar(refresh: String): RespuestaSesionUsuario? {
        // This goes through solicitar directly, with no token and no retry, because going through
        // enviar would let a 401 here call renovar and refresh again from inside a refresh.
        val respuesta = solicitar(HttpMethod.Post, "/v1/auth/refresh", json(SolicitudRefresh.serializer(), SolicitudRefresh(refresh)), null, emptyMap())
        return when {
            // A rejected refresh token gives null instead of an exception, so the caller can tell
            // it apart from other failures, which throw ErrorNucleo.Api below.
            respuesta.status == HttpStatusCode.Unauthorized -> null
            respuesta.status.isSuccess() -> respuesta.leerJson(RespuestaSesionUsuario.serializer())
            else -> throw ErrorNucleo.Api(respuesta.problemaDe())
        }
    }

    suspend fun cerrarSesion(refresh: String) {
        // runCatching discards every network or API failure, so logging out never throws to the
        // caller. Cancellation is still passed on.
        runCatching { enviar(HttpMethod.Post, "/v1/auth/logout", json(SolicitudRefresh.serializer(), SolicitudRefresh(refresh)), autenticado = false) }
            .onFailure { if (it is CancellationException) throw it }
    }

    /* ----- Empresa ----- */

    suspend fun empresa(): Empresa = enviar(HttpMethod.Get, "/v1/empresa").leerJson(Empresa.serializer())

    /**
     * The endpoint returns a JSON array, so the element serializer is wrapped in ListSerializer.
     * The same holds for the other list calls.
     */
    suspend fun sucursales(): List<Sucursal> =
        enviar(HttpMethod.Get, "/v1/sucursales").leerJson(ListSerializer(Sucursal.serializer()))

    suspend fun crearSucursal(c: CuerpoSucursal): Sucursal =
        enviar(HttpMethod.Post, "/v1/sucursales", json(CuerpoSucursal.serializer(), c)).leerJson(Sucursal.serializer())

    /**
     * PATCH sends the whole CuerpoSucursal and returns the updated branch, with id placed in the
     * path.
     */
    suspend fun editarSucursal(id: String, c: CuerpoSucursal): Sucursal =
        enviar(HttpMethod.Patch, "/v1/sucursales/$id", json(CuerpoSucursal.serializer(), c)).leerJson(Sucursal.serializer())

    suspend fun horarios(): List<Horario> =
        enviar(HttpMethod.Get, "/v1/horarios").leerJson(ListSerializer(Horario.serializer()))

    suspend fun crearHorario(c: CuerpoHorario): Horario =
        enviar(HttpMethod.Post, "/v1/horarios", json(CuerpoHorario.serializer(), c)).leerJson(Horario.serializer())

    suspend fun editarHorario(id: String, c: CuerpoHorario): Horario =
        enviar(HttpMethod.Patch, "/v1/horarios/$id", json(CuerpoHorario.serializer(), c)).leerJson(Horario.serializer())

    /* ----- Empleados ----- */

    suspend fun empleados(estado: String? = null): List<Empleado> =
        enviar(HttpMethod.Get, "/v1/empleados", consulta = estado?.let { mapOf("estado" to it) } ?: emptyMap())
            .leerJson(ListSerializer(Empleado.serializer()))

    /**
     * POST returns the created employee as the server stored it.
     */
    suspend fun crearEmpleado(c: CuerpoEmpleado): Empleado =
        enviar(HttpMethod.Post, "/v1/empleados", json(CuerpoEmpleado.serializer(), c)).leerJson(Empleado.serializer())

    /**
     * The call has no body; the employee is chosen only by the id in the path.
     */
    suspend fun invitar(empleadoId: String): Invitacion =
        enviar(HttpMethod.Post, "/v1/empleados/$empleadoId/invitar").leerJson(Invitacion.serializer())

    suspend fun baja(empleadoId: String) {
        // A default SolicitudBaja is always sent, and the reply is discarded once enviar has
        // confirmed success.
        enviar(HttpMethod.Post, "/v1/empleados/$empleadoId/baja", json(SolicitudBaja.serializer(), SolicitudBaja()))
    }

    /**
     * This is the first step of a face upload. Its RespuestaUrlRostro is exactly what subirRostro
     * takes as its destination.
     */
    internal suspend fun urlSubidaRostro(empleadoId: String, s: SolicitudUrlRostro): RespuestaUrlRostro =
        enviar(HttpMethod.Post, "/v1/empleados/$empleadoId/rostro/url-subida", json(SolicitudUrlRostro.serializer(), s))
            .leerJson(RespuestaUrlRostro.serializer())

    /** Sube la foto a la URL prefirmada, sin los encabezados de la app. */
    suspend fun subirRostro(destino: RespuestaUrlRostro, jpeg: ByteArray) {
        // The content type is looked up case-insensitively in the server-given headers. For
        // example, {"Content-Type": "image/png"} gives "image/png", and with no such key it falls
        // back to "image/jpeg".
        val tipo = destino.encabezados.entries.firstOrNull { (k, _) -> k.equals("content-type", ignoreCase = true) }
            ?.value ?: "image/jpeg"
        val respuesta = protegido {
            httpExterno.prepareRequest {
                url(destino.url)
                // The method name is upper-cased before parsing, so a destination saying "put"
                // sends PUT.
                method = HttpMethod.parse(destino.metodo.uppercase())
                destino.encabezados.forEach { (k, v) ->
                    if (!k.equals("content-type", ignoreCase = true) && !k.equals("content-length", ignoreCase = true)) {
                        header(k, v)
                    }
                }
                setBody(ByteArrayContent(jpeg, ContentType.parse(tipo)))
            }.execute()
        }
        // Any non-2xx status becomes ErrorNucleo.Api with code subida_foto_fallida and the real
        // status, for example 403 when the presigned URL has expired.
        if (!respuesta.status.isSuccess()) {
            throw ErrorNucleo.Api(
                Problema(
                    status = respuesta.status.value,
                    codigo = "subida_foto_fallida",
                    detail = "No se pudo subir la foto (${respuesta.status.value})",
                )
            )
        }
    }

    /**
     * This closes the face flow after the upload and returns the stored ReferenciaRostro.
     */
    suspend fun confirmarRostro(empleadoId: String, s: SolicitudConfirmarRostro): ReferenciaRostro =
        enviar(HttpMethod.Post, "/v1/empleados/$empleadoId/rostro", json(SolicitudConfirmarRostro.serializer(), s))
            .leerJson(ReferenciaRostro.serializer())

    /* ----- Dispositivos / tablero / alertas / revisión ----- */

    suspend fun dispositivos(estado: String): List<Dispositivo> =
        enviar(HttpMethod.Get, "/v1/dispositivos", consulta = mapOf("estado" to estado))
            .leerJson(ListSerializer(Dispositivo.serializer()))

    /**
     * sucursal_id is sent only when a branch is given, and is left out entirely otherwise.
     */
    suspend fun tablero(sucursalId: String? = null): RespuestaTablero =
        enviar(HttpMethod.Get, "/v1/tablero/hoy", consulta = sucursalId?.let { mapOf("sucursal_id" to it) } ?: emptyMap())
            .leerJson(RespuestaTablero.serializer())

    suspend fun alertas(estado: String, desde: String?, cursor: String?, limite: Int): RespuestaAlertas =
        enviar(
            HttpMethod.Get, "/v1/alertas",
            consulta = buildMap {
                put("estado", estado)
                // limite is always sent as text, for example limite=50. desde and cursor are left
                // out when null, so a first page is asked for without a cursor.
                put("limite", limite.toString())
                desde?.let { put("desde", it) }
                cursor?.let { put("cursor", it) }
            },
        ).leerJson(RespuestaAlertas.serializer())

    internal suspend fun revisarAlerta(eventoId: String, s: SolicitudRevision): RespuestaRevision =
        enviar(HttpMethod.Post, "/v1/alertas/$eventoId/revisar", json(SolicitudRevision.serializer(), s))
            .leerJson(RespuestaRevision.serializer())

    /**
     * The lunes argument goes out as semana_inicio, and sucursal_id is optional as in tablero.
     */
    suspend fun semanas(lunes: String, sucursalId: String? = null): RespuestaSemanas =
        enviar(
            HttpMethod.Get, "/v1/semanas",
            consulta = buildMap {
                put("semana_inicio", lunes)
                sucursalId?.let { put("sucursal_id", it) }
            },
        ).leerJson(RespuestaSemanas.serializer())

    /**
     * Both range bounds are required and are passed through unchanged as query text.
     */
    suspend fun asistencia(empleadoId: String, desde: String, hasta: String): RespuestaAsistencia =
        enviar(HttpMethod.Get, "/v1/empleados/$empleadoId/asistencia", consulta = mapOf("desde" to desde, "hasta" to hasta))
            .leerJson(RespuestaAsistencia.serializer())

    /**
     * The scope defaults to "asignadas" when the caller gives none.
     */
    suspend fun aprobacionesPendientes(alcance: String = "asignadas"): RespuestaPendientes =
        enviar(HttpMethod.Get, "/v1/aprobaciones/pendientes", consulta = mapOf("alcance" to alcance))
            .leerJson(RespuestaPendientes.serializer())

    /* ----- Solicitudes ----- */

    suspend fun solicitud(id: String): Solicitud =
        enviar(HttpMethod.Get, "/v1/solicitudes/$id").leerJson(Solicitud.serializer())

    /** Decide una solicitud y devuelve su estado resultante. */
    suspend fun decidir(id: String, c: CuerpoDecidir): Solicitud =
        enviar(HttpMethod.Post, "/v1/solicitudes/$id/decidir", json(CuerpoDecidir.serializer(), c))
            .leerJson(Solicitud.serializer())

    /* ----- Ausencias ----- */

    suspend fun ausencias(desde: String, hasta: String, estado: String? = null): RespuestaAusencias =
        enviar(
            HttpMethod.Get, "/v1/ausencias",
            consulta = buildMap {
                // Both dates are always sent, and estado only when non-null.
                put("desde", desde)
                put("hasta", hasta)
                estado?.let { put("estado", it) }
            },
        ).leerJson(RespuestaAusencias.serializer())

    suspend fun ausencia(id: String): DetalleAusencia =
        enviar(HttpMethod.Get, "/v1/ausencias/$id").leerJson(DetalleAusencia.serializer())

    /**
     * This asks the API for a UrlDocumento for the absence instead of returning file bytes.
     */
    suspend fun documentoAusencia(id: String): UrlDocumento =
        enviar(HttpMethod.Get, "/v1/ausencias/$id/documento").leerJson(UrlDocumento.serializer())

    /** GET directo de la URL prefirmada, sin los encabezados de la app. */
    suspend fun descargarDocumento(url: String): ByteArray {
        // The external client is used so the presigned URL gets no bearer or app headers.
        val respuesta = protegido { httpExterno.prepareGet { this.url(url) }.execute() }
        val tamaño = respuesta.contentLength()
        // A declared Content-Length over the limit is rejected before the body is read. For
        // example, a header of 6 MiB fails with the response's own status, and a missing header
        // passes on to the byte check below.
        if (!respuesta.status.isSuccess() || (tamaño != null && tamaño > MAX_DOCUMENTO_BYTES)) {
            throw ErrorNucleo.Api(
                Problema(
                    status = respuesta.status.value,
                    codigo = "documento_no_disponible",
                    detail = "No se pudo descargar la foto del documento",
                )
            )
        }
        // Se revisa también el tamaño real: el encabezado puede faltar o no coincidir.
        val bytes = try {
            respuesta.readRawBytes()
        } catch (causa: CancellationException) {
            throw causa
        } catch (causa: Exception) {
            // Any other read failure is treated as a connection problem and not as an API error.
            throw ErrorNucleo.SinConexion(causa)
        }
        // Exactly MAX_DOCUMENTO_BYTES is accepted. 5,242,881 bytes is rejected with a synthetic
        // 413.
        if (bytes.size > MAX_DOCUMENTO_BYTES) {
            throw ErrorNucleo.Api(
                Problema(
                    status = 413,
                    codigo = "documento_no_disponible",
                    detail = "La foto del documento es demasiado grande",
                )
            )
        }
        return bytes
    }

    /**
     * GET returns the employee's vacation balance, decoded as SaldoVacaciones.
     */
    suspend fun vacacionesDe(empleadoId: String): SaldoVacaciones =
        enviar(HttpMethod.Get, "/v1/empleados/$empleadoId/vacaciones").leerJson(SaldoVacaciones.serializer())

    /* ----- Organigrama ----- */

    suspend fun organigrama(incluirBajas: Boolean = false): RespuestaOrganigrama =
        enviar(HttpMethod.Get, "/v1/organigrama", consulta = mapOf("incluir_bajas" to incluirBajas.toString()))
            .leerJson(RespuestaOrganigrama.serializer())

    /* ----- Transporte con bearer + retry-once ----- */

    private suspend fun enviar(
        metodo: HttpMethod,
        ruta: String,
        cuerpo: String? = null,
        autenticado: Boolean = true,
        consulta: Map<String, String> = emptyMap(),
    ): HttpResponse {
        // Authenticated calls use the current access token, or renew first when there is none.
        // Unauthenticated calls send no Authorization header.
        var token = if (autenticado) (sesion.accesoVigente() ?: renovar(null)) else null
        var respuesta = solicitar(metodo, ruta, cuerpo, token, consulta)

        // 401 → un solo reintento tras renovar la sesión.
        if (autenticado && respuesta.status == HttpStatusCode.Unauthorized) {
            // The token that just got a 401 is handed to renovar as the rejected one, and the
            // request is sent exactly once more.
            token = renovar(token)
            respuesta = solicitar(metodo, ruta, cuerpo, token, consulta)
        }

        // A second 401 after the retry lands here too and becomes ErrorNucleo.Api, so there is
        // never a second retry.
        if (!respuesta.status.isSuccess()) {
            throw ErrorNucleo.Api(respuesta.problemaDe())
        }
        return respuesta
    }

    private suspend fun renovar(rechazado: String?): String {
        // With no session at all, the call fails with SinSesionPatron before any refresh is
        // attempted.
        if (sesion.actual() == null) throw ErrorNucleo.SinSesionPatron()
        // sesion.renovar is given refrescar as the network step. A null result ends in
        // SesionPatronVencida, so a String is always returned.
        return sesion.renovar(rechazado) { refrescar(it) }
            ?: throw ErrorNucleo.SesionPatronVencida()
    }

    private suspend fun solicitar(
        metodo: HttpMethod, ruta: String, cuerpo: String?, token: String?, consulta: Map<String, String>,
    ): HttpResponse = protegido {
        http.prepareRequest {
            url(base + ruta)
            method = metodo
            // Every app request is marked with X-Cliente: app, and the bearer is added only when a
            // token exists.
            header("X-Cliente", "app")
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            // Each map entry becomes one query parameter, so a key can appear only once.
            consulta.forEach { (k, v) -> parameter(k, v) }
            // Bodies are already JSON strings from json, so they are sent as text with an
            // application/json type.
            if (cuerpo != null) setBody(TextContent(cuerpo, ContentType.Application.Json))
        }.execute()
    }

    /**
     * Every request body is encoded with the shared jsonNucleo configuration, the same one
     * leerJson is built around.
     */
    private fun <T> json(serializador: KSerializer<T>, valor: T): String =
        jsonNucleo.encodeToString(serializador, valor)

    companion object {
        /** Techo de la foto del documento. */
        const val MAX_DOCUMENTO_BYTES = 5L * 1024 * 1024
    }
}
