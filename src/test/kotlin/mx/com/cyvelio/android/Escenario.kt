package mx.com.cyvelio.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.coroutines.runBlocking
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz
import org.robolectric.RuntimeEnvironment
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.atomic.AtomicInteger

/**
 * What other people do on their own devices before a job starts on this phone: an owner registers and
 * sets up a business from the web panel, adds employees and sends invitations. It talks HTTP to the
 * backend stand-in, as those devices would, and reads what the stand-in e-mails from its log.
 */
object Escenario {
    private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    private val cuenta = AtomicInteger()
    val servidor get() = CorredorApp.Servidor.enMarcha

    class Dueno(val email: String, val password: String, val acceso: String, val empresaId: String)

    fun pedir(metodo: String, ruta: String, cuerpo: String? = null, acceso: String? = null): JsonElement {
        val r = HttpRequest.newBuilder(URI.create(servidor.url + ruta))
            .header("Content-Type", "application/json").header("X-Cliente", "app")
            .apply { if (acceso != null) header("Authorization", "Bearer $acceso") }
            .method(metodo, cuerpo?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val res = http.send(r, HttpResponse.BodyHandlers.ofString())
        check(res.statusCode() in 200..299) { "$metodo $ruta: ${res.statusCode()} ${res.body()}" }
        return if (res.body().isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(res.body())
    }

    /** A fresh e-mail address for this run. */
    fun correo(quien: String = "dueno") = "$quien${cuenta.incrementAndGet()}.${System.nanoTime()}@ejemplo.example"

    /** The last link the stand-in e-mailed that contains [parte]. */
    fun ultimoEnlace(parte: String) = servidor.enlaces().last { parte in it }

    /** An owner who registered and confirmed from the e-mailed link: a business with no branch yet. */
    fun registrado(negocio: String): Dueno {
        val email = correo()
        val password = "clave-segura-123"
        pedir("POST", "/v1/auth/registro/solicitar",
            """{"nombre":"Ana Dueña","nombre_negocio":"$negocio","email":"$email","password":"$password","zona_horaria":"America/Mexico_City"}""")
        val token = ultimoEnlace("confirmar-registro").substringAfter("t=")
        val sesion = pedir("POST", "/v1/auth/registro/confirmar", """{"token":"$token"}""")
        return Dueno(email, password, sesion.texto("acceso"), sesion.texto("empresa_id"))
    }

    /** An owner who registered, confirmed from the e-mailed link, with a business, a branch and a 9-to-5 schedule on [dias]. */
    fun dueno(negocio: String = "Panadería Sol", dias: IntRange = 1..5): Dueno {
        val d = registrado(negocio)
        pedir("POST", "/v1/sucursales",
            """{"nombre":"Centro","lat":19.4326,"lng":-99.1332,"radio_m":150,"zona_horaria":"America/Mexico_City"}""", d.acceso)
        pedir("POST", "/v1/horarios",
            """{"nombre":"Matutino","tolerancia_min":10,"comida_sin_goce":true,"dias":[""" +
                dias.joinToString(",") { """{"dia":$it,"inicio":"09:00","fin":"17:00","comida_min":30}""" } + "]}", d.acceso)
        return d
    }

    /** The owner's board today: the row of [d]'s one employee. */
    fun filaEnTablero(d: Dueno) =
        pedir("GET", "/v1/tablero/hoy", acceso = d.acceso).jsonObject.getValue("empleados").jsonArray.single().jsonObject

    fun sucursalId(d: Dueno): String = pedir("GET", "/v1/sucursales", acceso = d.acceso).jsonArray.first().texto("id")

    /** An employee of [d]'s branch on [horario] (the first schedule); returns its id. */
    fun empleado(
        d: Dueno,
        nombre: String = "Beto Empleado",
        horario: String = pedir("GET", "/v1/horarios", acceso = d.acceso).jsonArray.first().texto("id"),
    ): String {
        return pedir("POST", "/v1/empleados",
            """{"nombre":"$nombre","telefono":null,"sucursal_id":"${sucursalId(d)}","horario_id":"$horario","solo_kiosco":false}""", d.acceso).texto("id")
    }

    /**
     * This phone activated with [enlace] through the app's own Nucleo, the legal documents accepted and
     * the permissions explained, as after the employee's first steps (jobs E1 to E3).
     */
    fun activadoEnEsteTelefono(enlace: String) {
        val nucleo = (RuntimeEnvironment.getApplication() as AppCyvelio).nucleo
        runBlocking {
            nucleo.activar(enlace, forzar = false, identidad = null).documentos.forEach { nucleo.aceptarDocumento(it) }
        }
        nucleo.preferencias.guardar(ModeloRaiz.PREF_PERMISOS, "1")
    }

    /** Today's date at [d]'s business, as the stand-in's board reads it. */
    fun hoy(d: Dueno): String = pedir("GET", "/v1/tablero/hoy", acceso = d.acceso).texto("fecha")

    /** Whether [fecha] is a statutory holiday by the stand-in's own list, asked with an employee's [acceso]. */
    fun festivo(fecha: String, acceso: String?): Boolean =
        pedir("GET", "/v1/yo/festivos?anio=${fecha.take(4)}", acceso = acceso).jsonObject.getValue("festivos").jsonArray
            .any { it.texto("fecha") == fecha }

    /** The invitation link for [empleadoId], as the owner would send it by WhatsApp. */
    fun invitacion(d: Dueno, empleadoId: String): String =
        pedir("POST", "/v1/empleados/$empleadoId/invitar", acceso = d.acceso).texto("enlace")
}

/** The text of [campo] in a JSON object that the stand-in answered. */
internal fun JsonElement.texto(campo: String) = jsonObject.getValue(campo).jsonPrimitive.content
