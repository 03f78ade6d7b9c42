/*
 * Stand-in for the app's backend server, which can't be had here: a small working replacement
 * written with Ktor's server, in memory, bound to 127.0.0.1 only. It keeps what the app posts
 * (owners, businesses, branches, schedules, employees, invitations, devices and their public keys,
 * check-ins, weeks, adjustments, absence requests, kiosks, face references) and answers from it,
 * with the app's own @Serializable types. What the real server would e-mail (a registration link,
 * an invitation link, a kiosk pairing code shown in the web panel) it prints to its log.
 *
 * This file: the entry points, the shared state with its single lock, tokens, passwords, the
 * hash chain and the plumbing every route goes through (X-Server-Time, RFC 7807 errors, 426).
 */
package mx.com.cyvelio.servidor

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import mx.com.cyvelio.nucleo.api.ErrorCampo
import mx.com.cyvelio.nucleo.api.HTTP_APP_DESACTUALIZADA
import mx.com.cyvelio.nucleo.api.Problema
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.cadena.JsonCanonico
import mx.com.cyvelio.nucleo.patron.Rol

/** Arranca el servidor de prueba en el loopback. */
object ServidorPrueba {

    /**
     * Arranca en [puerto] de 127.0.0.1 (0 = uno libre) sin bloquear. [versionMinima] > 0 hace que
     * las peticiones con `X-Cyvelio-App` de una versión menor reciban 426.
     */
    fun iniciar(puerto: Int = 0, versionMinima: Int = 0): ServidorEnMarcha {
        val estado = Estado(versionMinima)
        val servidor = embeddedServer(CIO, port = puerto, host = "127.0.0.1") {
            intercept(ApplicationCallPipeline.Plugins) {
                call.response.header("X-Server-Time", iso(estado.ahora()))
            }
            routing {
                rutasCuenta(estado)
                rutasEmpleado(estado)
                rutasJornada(estado)
                rutasAusencias(estado)
                rutasKiosco(estado)
            }
        }.start(wait = false)
        val real = runBlocking { servidor.engine.resolvedConnectors().first().port }
        return ServidorEnMarcha(real, estado.bitacora, servidor)
    }

    /** `main`: arranca en el puerto dado (8080 por defecto) y bloquea. */
    @JvmStatic
    fun main(args: Array<String>) {
        val puerto = args.firstOrNull()?.toIntOrNull() ?: 8080
        val minima = args.getOrNull(1)?.toIntOrNull() ?: 0
        val s = iniciar(puerto, minima)
        println("Servidor de prueba escuchando en ${s.url}")
        Thread.currentThread().join()
    }
}

/** El servidor arrancado: su puerto, su bitácora (lo que imprimió) y cómo detenerlo. */
class ServidorEnMarcha internal constructor(
    val puerto: Int,
    private val lineas: List<String>,
    private val servidor: EmbeddedServer<*, *>,
) {
    val url: String get() = "http://127.0.0.1:$puerto"

    /** Copia de las líneas que el servidor imprimió, en orden. */
    val bitacora: List<String> get() = synchronized(lineas) { lineas.toList() }

    /** Los enlaces completos (https://...) impresos en la bitácora, en orden. */
    fun enlaces(): List<String> = bitacora.mapNotNull { Regex("https://\\S+").find(it)?.value }

    fun detener() = servidor.stop(100, 1000)
}

// ---- Errores y respuestas -------------------------------------------------------------------

/** Un error que la ruta devuelve como Problema RFC 7807. */
internal class Falla(
    val status: Int,
    val codigo: String,
    detalle: String,
    val extras: Map<String, JsonElement> = emptyMap(),
    val errores: List<ErrorCampo>? = null,
) : Exception(detalle)

internal class Respuesta(val status: Int, val texto: String?, val bytes: ByteArray? = null, val tipo: ContentType = ContentType.Application.Json)

internal fun <T> json(s: KSerializer<T>, v: T, status: Int = 200) = Respuesta(status, jsonNucleo.encodeToString(s, v))

internal fun vacia() = Respuesta(204, null)

internal fun validar(condicion: Boolean, campo: String, mensaje: String) {
    if (!condicion) throw Falla(400, "validacion", mensaje, errores = listOf(ErrorCampo(campo, mensaje)))
}

internal fun noEncontrado(que: String = "recurso"): Nothing = throw Falla(404, "no_encontrado", "No se encontró el $que.")

// ---- Tiempo, azar, cripto -------------------------------------------------------------------

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

internal fun iso(ms: Long): String = ISO.format(Instant.ofEpochMilli(ms))

internal fun msDe(texto: String?): Long? = texto?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

private val azar = SecureRandom()

internal fun nuevoId(): String = UUID.randomUUID().toString()

/** [bytes] al azar en Base64 URL sin relleno (24 bytes = 32 caracteres). */
internal fun aleatorio(bytes: Int = 24): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(azar::nextBytes))

internal fun digitos(n: Int): String = (1..n).map { azar.nextInt(10) }.joinToString("")

internal fun sha256Hex(b: ByteArray): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

internal fun hmac(clave: ByteArray, datos: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(clave, "HmacSHA256")); doFinal(datos) }

/** Llave pública P-256 desde su SPKI en Base64; 422 si no lo es. */
internal fun llaveDe(b64: String): PublicKey = try {
    KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64)))
} catch (e: Exception) {
    throw Falla(422, "llave_invalida", "La llave pública no es ECDSA P-256 en SPKI.")
}

/** Verifica una firma ECDSA P-256/SHA-256 (DER, Base64) sobre [datos]. */
internal fun firmaValida(llave: PublicKey, datos: ByteArray, firmaB64: String): Boolean = runCatching {
    Signature.getInstance("SHA256withECDSA").run {
        initVerify(llave); update(datos); verify(Base64.getDecoder().decode(firmaB64))
    }
}.getOrDefault(false)

/** PBKDF2 con sal al azar: "sal:hash". */
internal fun hashPassword(password: String, sal: ByteArray = ByteArray(16).also(azar::nextBytes)): String {
    val h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), sal, 20_000, 256)).encoded
    return Base64.getEncoder().encodeToString(sal) + ":" + Base64.getEncoder().encodeToString(h)
}

internal fun passwordCorrecto(password: String, guardado: String): Boolean =
    hashPassword(password, Base64.getDecoder().decode(guardado.substringBefore(':'))) == guardado

// ---- Estado ---------------------------------------------------------------------------------

/** Quién porta un token. */
internal sealed class Sujeto {
    data class DeUsuario(val usuarioId: String, val empresaId: String) : Sujeto()
    data class DeDispositivo(val dispositivoId: String) : Sujeto()
}

internal class Usuario(val id: String, val email: String, var nombre: String, var password: String) {
    val membresias = linkedMapOf<String, Rol>()
}

internal class Empresa(val id: String, var nombre: String, var zona: String, val duenoId: String) {
    var estadoCobro = "prueba"
    var seq = 0L
    var ultimoHash = "0".repeat(64)
}

internal class Dispositivo(
    val id: String, val empresaId: String, val llave: PublicKey,
    val empleadoId: String?, val kioscoId: String?, val creadoMs: Long,
) {
    var activo = true
    var usado = false
}

/** Todo lo que el servidor guarda; un solo candado ([candado]) protege todo. */
internal class Estado(val versionMinima: Int) {
    val candado = Any()
    val bitacora: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val secreto = ByteArray(32).also(azar::nextBytes)

    val usuarios = linkedMapOf<String, Usuario>()
    val empresas = linkedMapOf<String, Empresa>()
    val dispositivos = linkedMapOf<String, Dispositivo>()
    val accesos = hashMapOf<String, Pair<Sujeto, Long>>()
    val refrescos = hashMapOf<String, Sujeto>()
    /** Archivos subidos por URL prefirmada: clave → bytes. */
    val archivos = hashMapOf<String, ByteArray>()

    // Las áreas guardan lo suyo en sus propios mapas (ver cada archivo de rutas).
    val cuentas = Cuentas()
    val jornada = Jornadas()
    val ausencias = Ausencias()
    val kioscos = Kioscos()

    fun ahora(): Long = System.currentTimeMillis()

    fun log(linea: String) {
        bitacora += linea
        println(linea)
    }

    fun usuarioPorEmail(email: String): Usuario? = usuarios.values.firstOrNull { it.email == email.trim().lowercase() }

    /** Emite acceso (15 min) y refresh para [s]. */
    fun emitir(s: Sujeto): Pair<String, String> {
        val acceso = "acc_" + aleatorio(32)
        val refresh = "ref_" + aleatorio(32)
        accesos[acceso] = s to ahora() + VIGENCIA_ACCESO_S * 1000
        refrescos[refresh] = s
        return acceso to refresh
    }

    /** Agrega un eslabón a la cadena de la empresa: su seq y su hash (sha256 del anterior + el contenido canónico). */
    fun encadenar(empresaId: String, contenido: JsonObject): Pair<Long, String> {
        val e = empresas.getValue(empresaId)
        val seq = e.seq + 1
        val eslabon = buildJsonObject {
            put("anterior", e.ultimoHash)
            put("contenido", contenido)
            put("seq", seq)
        }
        val hash = sha256Hex(JsonCanonico.bytes(eslabon))
        e.seq = seq
        e.ultimoHash = hash
        return seq to hash
    }

    /** URL prefirmada (HMAC) para subir o bajar [clave], relativa a [base]. */
    fun urlFirmada(base: String, clave: String, expiraMs: Long): String {
        val firma = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(hmac(secreto, "$clave|$expiraMs".encodeToByteArray()))
        return "$base/archivos/$clave?expira=$expiraMs&firma=$firma"
    }

    fun firmaArchivoValida(clave: String, expira: String?, firma: String?): Boolean {
        val ms = expira?.toLongOrNull() ?: return false
        if (ms < ahora()) return false
        return firma == Base64.getUrlEncoder().withoutPadding()
            .encodeToString(hmac(secreto, "$clave|$ms".encodeToByteArray()))
    }

    companion object {
        const val VIGENCIA_ACCESO_S = 900L
    }
}

// ---- Peticiones -----------------------------------------------------------------------------

/** Una petición ya leída, con lo que las rutas necesitan. Se atiende bajo el candado. */
internal class Peticion(val call: ApplicationCall, val bytes: ByteArray, val estado: Estado) {
    val texto: String get() = bytes.decodeToString()

    fun <T> cuerpo(s: KSerializer<T>): T = try {
        jsonNucleo.decodeFromString(s, texto)
    } catch (x: Exception) {
        throw Falla(400, "validacion", "Cuerpo inválido: ${x.message?.lineSequence()?.firstOrNull()}")
    }

    /** El cuerpo como objeto JSON crudo (para campos que los DTO no tienen). */
    fun crudo(): JsonObject = runCatching { jsonNucleo.parseToJsonElement(texto).jsonObject }.getOrDefault(JsonObject(emptyMap()))

    fun ruta(n: String): String = call.parameters[n] ?: noEncontrado()

    fun q(n: String): String? = call.request.queryParameters[n]

    /** `http://host:puerto` tal como el cliente llegó (para URL absolutas). */
    val base: String get() = "http://" + (call.request.headers["Host"] ?: "127.0.0.1")

    private fun sujeto(): Sujeto {
        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
            ?: throw Falla(401, "no_autenticado", "Falta el token de acceso.")
        val (s, expira) = estado.accesos[token] ?: throw Falla(401, "token_invalido", "El token de acceso no es válido.")
        if (expira < estado.ahora()) throw Falla(401, "token_vencido", "El token de acceso venció.")
        return s
    }

    /** El usuario (dueño) del bearer y su empresa; 401 si no es un token de usuario. */
    fun usuario(): Pair<Usuario, Empresa> {
        val s = sujeto() as? Sujeto.DeUsuario ?: throw Falla(403, "sin_permiso", "Esta ruta es de una cuenta del negocio.")
        val u = estado.usuarios[s.usuarioId] ?: throw Falla(401, "token_invalido", "La cuenta ya no existe.")
        return u to estado.empresas.getValue(s.empresaId)
    }

    /** El dispositivo del bearer; 403 dispositivo_no_autorizado si se revocó (su refresh ya da 401). */
    fun dispositivo(): Dispositivo {
        val s = sujeto() as? Sujeto.DeDispositivo ?: throw Falla(403, "sin_permiso", "Esta ruta es de un dispositivo.")
        val d = estado.dispositivos[s.dispositivoId]
        if (d == null || !d.activo) throw Falla(403, "dispositivo_no_autorizado", "Este dispositivo ya no está autorizado.")
        return d
    }
}

/** Registra una ruta de la API: lee el cuerpo, revisa la versión y atiende bajo el candado. */
internal fun Route.api(metodo: HttpMethod, ruta: String, e: Estado, bloque: Peticion.() -> Respuesta) {
    route(ruta, metodo) {
        handle {
            val bytes = runCatching { call.receive<ByteArray>() }.getOrDefault(ByteArray(0))
            val r = try {
                revisarVersion(call, e)
                synchronized(e.candado) { Peticion(call, bytes, e).bloque() }
            } catch (f: Falla) {
                problema(f)
            } catch (x: Exception) {
                e.log("ERROR ${call.request.local.method.value} ${call.request.local.uri}: $x")
                problema(Falla(500, "error_interno", "Error interno del servidor de prueba."))
            }
            val status = HttpStatusCode.fromValue(r.status)
            when {
                r.bytes != null -> call.respondBytes(r.bytes, r.tipo, status)
                r.texto != null -> call.respondText(r.texto, r.tipo, status)
                else -> call.respondBytes(ByteArray(0), null, status)
            }
        }
    }
}

/** 426 si la app se identifica con un versionCode menor al mínimo. */
private fun revisarVersion(call: ApplicationCall, e: Estado) {
    if (e.versionMinima <= 0) return
    val codigo = call.request.headers["X-Cyvelio-App"]?.split('/')?.getOrNull(2)?.toIntOrNull() ?: return
    if (codigo < e.versionMinima) throw Falla(
        HTTP_APP_DESACTUALIZADA, "app_desactualizada", "Tu versión de la app ya no es compatible. Actualízala para seguir.",
        mapOf(
            "version_minima" to JsonPrimitive(e.versionMinima),
            "url_descarga" to JsonPrimitive("https://${mx.com.cyvelio.nucleo.ConfigCompilada.HOST_ENLACES}/descargar"),
        ),
    )
}

private fun problema(f: Falla): Respuesta {
    val p = Problema(
        type = "about:blank", title = HttpStatusCode.fromValue(f.status).description,
        status = f.status, codigo = f.codigo, detail = f.message, errores = f.errores,
    )
    val cuerpo = JsonObject(jsonNucleo.encodeToJsonElement(Problema.serializer(), p).jsonObject + f.extras)
    return Respuesta(f.status, cuerpo.toString(), tipo = ContentType("application", "problem+json"))
}
