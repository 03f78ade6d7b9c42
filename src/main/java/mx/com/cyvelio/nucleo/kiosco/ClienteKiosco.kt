/*
 * Wraps Ktor clients for a kiosk device that talks to a REST API: pairing, account login and
 * kiosk-authenticated calls such as check-ins, face sets and photo references. Kiosk calls go
 * through enviar, which takes the current access token from the shared GestorSesionKiosco and
 * renews it through renovar and refrescar when it is missing or after a 401. Enviar also turns any
 * response that is not a success into an ErrorNucleo. Account calls go through conAcceso, which
 * only raises errors. Every API request is built in solicitar on the main client, while signed
 * downloads use a second client on the same injected engine with the photo timeouts.
 */
package mx.com.cyvelio.nucleo.kiosco

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.api.RostrosKiosco
import mx.com.cyvelio.nucleo.api.LoteRechazos
import mx.com.cyvelio.nucleo.api.RechazoRostro
import mx.com.cyvelio.nucleo.api.ReferenciaDispositivo
import mx.com.cyvelio.nucleo.api.RespuestaRechazos
import mx.com.cyvelio.nucleo.api.RespuestaSesion
import mx.com.cyvelio.nucleo.api.ResultadoChecada
import mx.com.cyvelio.nucleo.api.SolicitudRefresh
import mx.com.cyvelio.nucleo.api.TiemposRed
import mx.com.cyvelio.nucleo.api.VersionApp
import mx.com.cyvelio.nucleo.api.descargarFirmada
import mx.com.cyvelio.nucleo.api.encabezadoVersion
import mx.com.cyvelio.nucleo.api.horaServidor
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.api.leerJson
import mx.com.cyvelio.nucleo.api.problemaDe
import mx.com.cyvelio.nucleo.api.protegido
import mx.com.cyvelio.nucleo.patron.RespuestaSesionUsuario
import mx.com.cyvelio.nucleo.patron.SolicitudLogin
import mx.com.cyvelio.nucleo.patron.Sucursal
import mx.com.cyvelio.nucleo.reloj.RelojOficial

/**
 * Cliente del kiosco contra la API.
 *
 * Las llamadas autenticadas llevan el *access token de kiosco* como `Bearer`. Una respuesta
 * que no es de éxito se lee con `problemaDe` y se traduce a un [ErrorNucleo].
 *
 * Una llamada autenticada que recibe **401** renueva el access token con el refresh del
 * gestor y la **reintenta una vez**. Y un **403 `dispositivo_no_autorizado`** marca el
 * kiosco como revocado y lo comunica a la app.
 *
 * [urlBase] es la raíz de la API; se le quita la barra final. [motor] se inyecta
 * para no depender de una plataforma.
 */
class ClienteKiosco(
    urlBase: String,
    motor: HttpClientEngine,
    relojOficial: RelojOficial,
    private val sesion: GestorSesionKiosco,
    tiempos: TiemposRed = TiemposRed(),
    versionApp: VersionApp = VersionApp(null),
) {
    /**
     * Only trailing slashes are removed, so each route, which starts with "/", can be appended
     * directly; a base ending in "/api/" plus "/v1/kiosco" gives "/api/v1/kiosco" with a single
     * slash.
     */
    private val base = urlBase.trimEnd('/')

    /**
     * The main client that solicitar uses for every API call, including the unauthenticated
     * pairing, login and refresh routes.
     */
    private val http = HttpClient(motor) {
        // Cada respuesta se inspecciona a mano (`problemaDe`), mas no se deja que Ktor tire.
        expectSuccess = false
        // The connect timeout and the request timeout come from TiemposRed, and the socket timeout
        // reuses the request value.
        install(HttpTimeout) {
            connectTimeoutMillis = tiempos.conexionMs
            requestTimeoutMillis = tiempos.peticionMs
            socketTimeoutMillis = tiempos.peticionMs
        }
        // Alimenta el reloj oficial con las respuestas del servidor.
        install(horaServidor) { reloj = relojOficial }
        // Manda la versión de la app en toda petición.
        install(encabezadoVersion) { version = versionApp }
    }

    /** Con los tiempos de foto y sin reloj oficial ni encabezado de versión. */
    private val httpExterno = HttpClient(motor) {
        expectSuccess = false
        // Uses subidaFotoMs for both the request and the socket, so a signed download is limited
        // by the photo timing rather than by peticionMs.
        install(HttpTimeout) {
            connectTimeoutMillis = tiempos.conexionMs
            requestTimeoutMillis = tiempos.subidaFotoMs
            socketTimeoutMillis = tiempos.subidaFotoMs
        }
    }

    // ---- Emparejamiento y sesión con una cuenta ---------------------------------------------

    /** `POST /v1/kioscos/emparejar`, sin autenticación. */
    suspend fun emparejar(s: SolicitudEmparejar): RespuestaEmparejar =
        enviar(HttpMethod.Post, "/v1/kioscos/emparejar", json(SolicitudEmparejar.serializer(), s), autenticado = false)
            .leerJson(RespuestaEmparejar.serializer())

    /** `POST /v1/auth/login` con las credenciales de la cuenta; sin access token. */
    suspend fun iniciarSesionCuenta(s: SolicitudLogin): RespuestaSesionUsuario =
        conAcceso(HttpMethod.Post, "/v1/auth/login", json(SolicitudLogin.serializer(), s), null)
            .leerJson(RespuestaSesionUsuario.serializer())

    /** Las sucursales visibles al access token de usuario: `GET /v1/sucursales`. */
    suspend fun sucursalesCuenta(acceso: String): List<Sucursal> =
        conAcceso(HttpMethod.Get, "/v1/sucursales", null, acceso).leerJson(ListSerializer(Sucursal.serializer()))

    /** `POST /v1/kioscos/emparejar-con-cuenta` con el access token de usuario. */
    suspend fun emparejarConCuenta(acceso: String, s: SolicitudEmparejarConCuenta): RespuestaEmparejar =
        conAcceso(
            HttpMethod.Post,
            "/v1/kioscos/emparejar-con-cuenta",
            json(SolicitudEmparejarConCuenta.serializer(), s),
            acceso,
        ).leerJson(RespuestaEmparejar.serializer())

    /** `POST /v1/kioscos/{id}/revocar` con el access token de usuario; el id va en minúsculas. */
    suspend fun revocarConCuenta(acceso: String, kioscoId: String) {
        // The response body is ignored; only a status that is not a success matters, and conAcceso
        // turns that into ErrorNucleo.Api.
        conAcceso(HttpMethod.Post, "/v1/kioscos/${kioscoId.lowercase()}/revocar", null, acceso)
    }

    /**
     * Cierra la sesión de la cuenta (`POST /v1/auth/logout` con el refresh). Cualquier fallo
     * se traga aquí mismo (`runCatching`), salvo la cancelación, que se propaga.
     */
    suspend fun cerrarSesionCuenta(refresh: String) {
        runCatching {
            // The refresh token travels in the JSON body and no bearer is sent, because the access
            // argument is null.
            conAcceso(HttpMethod.Post, "/v1/auth/logout", json(SolicitudRefresh.serializer(), SolicitudRefresh(refresh)), null)
        }.onFailure { if (it is CancellationException) throw it }
    }

    /** Una llamada con bearer de USUARIO o sin él, con el mismo manejo de error que
     *  [enviar]. Sin la renovación ni el 403: estas rutas no son las del kiosco. */
    private suspend fun conAcceso(metodo: HttpMethod, ruta: String, cuerpo: String?, acceso: String?): HttpResponse {
        // The token is sent as given; null means no Authorization header, which is how login and
        // logout are called.
        val respuesta = solicitar(metodo, ruta, cuerpo, acceso)
        if (respuesta.status.isSuccess()) return respuesta
        // Every status that is not a success becomes ErrorNucleo.Api, including 401 and 403,
        // because these user-token routes have no renewal or revocation handling.
        throw ErrorNucleo.Api(respuesta.problemaDe())
    }

    // ---- Llamadas autenticadas con el access token de kiosco --------------------------------

    /** `GET /v1/kiosco`: información del kiosco. */
    suspend fun info(): InfoKiosco =
        enviar(HttpMethod.Get, "/v1/kiosco").leerJson(InfoKiosco.serializer())

    /** Última checada de un empleado; el id va en minúsculas en la ruta. */
    suspend fun ultima(empleadoId: String): RespuestaUltimaKiosco =
        enviar(HttpMethod.Get, "/v1/kiosco/empleados/${empleadoId.lowercase()}/ultima")
            .leerJson(RespuestaUltimaKiosco.serializer())

    /** Envía una checada en línea. */
    suspend fun checada(c: ChecadaKioscoCuerpo): ResultadoChecada =
        enviar(HttpMethod.Post, "/v1/kiosco/checadas", json(ChecadaKioscoCuerpo.serializer(), c))
            .leerJson(ResultadoChecada.serializer())

    /** Lote de checadas; debe tener entre 1 y [MAX_LOTE] eventos. */
    suspend fun lote(eventos: List<ChecadaKioscoCuerpo>): RespuestaLoteKiosco {
        // Throws IllegalArgumentException before any network call when the list is empty or longer
        // than MAX_LOTE: 0 or 101 events fail, while 1 or 100 go through.
        require(eventos.size in 1..MAX_LOTE) { "El lote debe tener entre 1 y $MAX_LOTE eventos" }
        return enviar(HttpMethod.Post, "/v1/kiosco/checadas/lote", json(LoteKiosco.serializer(), LoteKiosco(eventos)))
            .leerJson(RespuestaLoteKiosco.serializer())
    }

    /** `GET /v1/kiosco/rostros`: el set de rostros del kiosco. */
    suspend fun rostros(): RostrosKiosco =
        enviar(HttpMethod.Get, "/v1/kiosco/rostros").leerJson(RostrosKiosco.serializer())

    /** Reporta los rechazos de rostro del kiosco. */
    suspend fun enviarRechazos(rechazos: List<RechazoRostro>): RespuestaRechazos =
        enviar(HttpMethod.Post, "/v1/kiosco/rostro/rechazos", json(LoteRechazos.serializer(), LoteRechazos(rechazos)))
            .leerJson(RespuestaRechazos.serializer())

    /** Referencia para descargar la foto de un empleado; el id va en minúsculas en la ruta. */
    suspend fun fotoReferencia(empleadoId: String): ReferenciaDispositivo =
        enviar(HttpMethod.Get, "/v1/kiosco/empleados/${empleadoId.lowercase()}/foto-referencia")
            .leerJson(ReferenciaDispositivo.serializer())

    /** Descarga de una URL firmada: tiempos de foto, sin `Authorization`. */
    suspend fun descargar(url: String): ByteArray = descargarFirmada(httpExterno, url)

    // ---- Núcleo: transporte con renovación de access ----------------------------------------

    private suspend fun enviar(metodo: HttpMethod, ruta: String, cuerpo: String? = null, autenticado: Boolean = true): HttpResponse {
        // A null from accesoVigente means there is no usable access token; unauthenticated calls
        // skip the session entirely and send no bearer.
        var acceso = if (autenticado) sesion.accesoVigente() else null
        // Sin access vigente se renueva antes del primer intento.
        if (autenticado && acceso == null) acceso = renovar(rechazado = null)

        // This is the first attempt; when autenticado is false the token is null, so no
        // Authorization header goes out.
        var respuesta = solicitar(metodo, ruta, cuerpo, acceso)

        // Un 401 renueva y reintenta UNA vez.
        if (autenticado && respuesta.status == HttpStatusCode.Unauthorized) {
            // The token that drew the 401 is handed to the session manager as rechazado. The
            // retried response is final, so a second 401 falls through to the error path below.
            acceso = renovar(rechazado = acceso)
            respuesta = solicitar(metodo, ruta, cuerpo, acceso)
        }
        // A success on either attempt returns the raw response, which the public methods decode
        // with leerJson.
        if (respuesta.status.isSuccess()) return respuesta

        // The problem body is parsed once, and both the revocation check and the generic error use
        // it.
        val problema = respuesta.problemaDe()
        // 403 `dispositivo_no_autorizado`: el kiosco fue revocado. Se marca y se avisa a la
        // app. No se reintenta.
        if (autenticado && problema.status == 403 && problema.codigo == CODIGO_REVOCADO) {
            // The condition requires autenticado, so a 403 from unauthenticated pairing becomes a
            // plain ErrorNucleo.Api instead. The session is marked before the throw, so its state
            // changes even though the caller only sees the exception.
            sesion.marcarRevocado()
            throw ErrorNucleo.KioscoRevocado()
        }
        // Any other failure, including a second 401 after renewal, reaches the caller as
        // ErrorNucleo.Api with the parsed problem.
        throw ErrorNucleo.Api(problema)
    }

    /**
     * Pide un access nuevo con el refresh guardado a través del gestor. Sin kiosco guardado
     * distingue el almacén no disponible de un kiosco sin emparejar; un kiosco revocado o un
     * refresh rechazado terminan en [ErrorNucleo.KioscoRevocado].
     */
    private suspend fun renovar(rechazado: String?): String {
        // Without a stored kiosk session there is no refresh token to renew with.
        val guardada = sesion.actual()
        if (guardada == null) {
            // The manager's state separates an unavailable store from a kiosk that was never
            // paired: NoDisponible gives AlmacenNoDisponible, and any other state gives SinKiosco.
            if (sesion.estado.value is EstadoKiosco.NoDisponible) throw ErrorNucleo.AlmacenNoDisponible()
            throw ErrorNucleo.SinKiosco()
        }
        // A session already flagged as revoked fails at once, without contacting the server.
        if (guardada.revocado) throw ErrorNucleo.KioscoRevocado()
        // The manager runs the renewal and uses refrescar as its network step; a null result from
        // the manager is treated as revocation.
        return sesion.renovar(rechazado) { r -> refrescar(r) } ?: throw ErrorNucleo.KioscoRevocado()
    }

    /** `POST /v1/auth/refresh`; un 401 devuelve `null`. */
    internal suspend fun refrescar(refresh: String): RespuestaSesion? {
        // Sent with no bearer, so the refresh token goes only in the JSON body.
        val respuesta = solicitar(
            metodo = HttpMethod.Post,
            ruta = "/v1/auth/refresh",
            cuerpo = json(SolicitudRefresh.serializer(), SolicitudRefresh(refresh)),
            token = null,
        )
        // The 401 check comes before the success check, so a rejected refresh token yields null
        // instead of an exception and the caller decides what it means.
        if (respuesta.status == HttpStatusCode.Unauthorized) return null
        if (respuesta.status.isSuccess()) return respuesta.leerJson(RespuestaSesion.serializer())
        // Other failures, such as a 5xx, propagate as ErrorNucleo.Api rather than as null.
        throw ErrorNucleo.Api(respuesta.problemaDe())
    }

    private suspend fun solicitar(metodo: HttpMethod, ruta: String, cuerpo: String?, token: String?): HttpResponse =
        protegido {
            // The full URL is base plus route, so every route must begin with a slash because base
            // has had its trailing slashes removed.
            http.request(base + ruta) {
                method = metodo
                // Identifica el tipo de cliente.
                header("X-Cliente", "app")
                // Only a non-null token adds the bearer header, which lets this one method serve
                // login, refresh, user-token and kiosk-token calls.
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                // The body is JSON that is already serialized, sent as text with the JSON content
                // type; a null body sends nothing, as for GET routes and revocation.
                if (cuerpo != null) setBody(TextContent(cuerpo, ContentType.Application.Json))
            }
        }

    /** Serializa con el `jsonNucleo` compartido. */
    private fun <T> json(serializador: KSerializer<T>, valor: T): String = jsonNucleo.encodeToString(serializador, valor)

    /**
     * CODIGO_REVOCADO is compared in enviar against the problem's code, and MAX_LOTE is the upper
     * bound that lote checks.
     */
    companion object {
        /** `code` del 403 cuando un kiosco revocado intenta seguir hablando con el back. */
        const val CODIGO_REVOCADO = "dispositivo_no_autorizado"

        /** Tope del lote de checadas. */
        const val MAX_LOTE = 100
    }
}
