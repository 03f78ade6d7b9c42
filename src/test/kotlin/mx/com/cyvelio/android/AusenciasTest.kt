package mx.com.cyvelio.android

import android.app.Activity
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import javax.imageio.ImageIO

/** E11–E13 (the employee's absences) and P7–P8 (the owner's approvals and team calendar). */
@RunWith(CorredorApp::class)
@Config(qualifiers = "w411dp-h2000dp")
class AusenciasTest {
    /**
     * The getter reads the application on every use, so it always reaches the AppCyvelio that
     * Robolectric built for the current test.
     */
    private val nucleo get() = (RuntimeEnvironment.getApplication() as AppCyvelio).nucleo
    private val hoy get() = LocalDate.now(ZoneId.of("America/Mexico_City"))
    /**
     * TemporalAdjusters.next is strictly after today: on a Monday it gives the Monday seven days
     * later, on a Sunday the next day. A request therefore never starts today, and plusDays(4)
     * makes it Monday to Friday.
     */
    private val lunesQueViene get() = hoy.with(TemporalAdjusters.next(DayOfWeek.MONDAY))

    /** This phone activated by a new employee of [d], legal documents accepted and permissions explained. */
    private fun empleadoEnEsteCelular(d: Escenario.Dueno) {
        Escenario.activadoEnEsteTelefono(Escenario.invitacion(d, Escenario.empleado(d)))
    }

    /** The employee's own phone (not this one) activated with its own key; returns its access token. */
    private fun empleadoEnOtroCelular(d: Escenario.Dueno): String {
        val token = Escenario.invitacion(d, Escenario.empleado(d)).substringAfter("t=")
        val llave = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val spki = Base64.getEncoder().encodeToString(llave.public.encoded)
        return Escenario.pedir("POST", "/v1/empleados/activar",
            """{"token_invitacion":"$token","llave_publica":"$spki","plataforma":"android"}""").texto("acceso")
    }

    /** Vacation next week, asked from the employee's own phone; returns the request id. */
    private fun vacacionesDesdeOtroCelular(acceso: String): String =
        Escenario.pedir("POST", "/v1/yo/solicitudes/vacaciones",
            """{"desde":"$lunesQueViene","hasta":"${lunesQueViene.plusDays(4)}"}""", acceso)
            .jsonObject.getValue("solicitud").texto("id")

    /** A paid leave next week with the photo of its supporting document, asked from the employee's own
     *  phone (the photo goes up to the presigned URL first); returns the request id. */
    private fun permisoConDocumentoDesdeOtroCelular(acceso: String): String {
        // ImageIO writes a 16×16 all-black JPEG. Its SHA-256 as lowercase hex and its length go
        // with the request for the upload URL, and the same hash names the document in the leave
        // request, so the uploaded bytes must be exactly these.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(jpeg).joinToString("") { "%02x".format(it) }
        val url = Escenario.pedir("POST", "/v1/yo/ausencias/documentos/url-subida", """{"sha256":"$sha","bytes":${jpeg.size}}""", acceso).texto("url")
        val subida = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "image/jpeg").PUT(HttpRequest.BodyPublishers.ofByteArray(jpeg)).build(),
            HttpResponse.BodyHandlers.discarding())
        // The upload has to succeed before the leave is asked for, because the request refers to
        // the document only by its hash.
        check(subida.statusCode() in 200..299) { "PUT $url: ${subida.statusCode()}" }
        return Escenario.pedir("POST", "/v1/yo/solicitudes/permiso",
            """{"tipo_permiso_id":"tp-con-goce","motivo":"Trámite","desde":"$lunesQueViene","hasta":"${lunesQueViene.plusDays(1)}","documento_sha256":"$sha"}""",
            acceso).jsonObject.getValue("solicitud").texto("id")
    }

    private fun estadoEnServidor(d: Escenario.Dueno, solicitudId: String) =
        Escenario.pedir("GET", "/v1/solicitudes/$solicitudId", acceso = d.acceso).texto("estado")

    private fun abrir(): Pair<Activity, Pantalla> {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return actividad to Pantalla(actividad)
    }

    /** The owner signs in on this phone from the welcome screen. */
    private fun Pantalla.entrarComoDueno(d: Escenario.Dueno): Pantalla {
        esperar("Entra a tu cuenta")
        escribir("Correo", d.email)
        escribir("Contraseña", d.password)
        // pulsar returns the Pantalla, so taps chain. "Ahora no" turns down what appears after
        // "Entrar", and only then is the home screen "Hoy" awaited.
        pulsar("Entrar").pulsar("Ahora no")
        return esperar("Hoy")
    }

    @Test
    fun e11_misSolicitudesMuestraLaQueYaPedi() {
        val d = Escenario.dueno()
        empleadoEnEsteCelular(d)
        // The request goes straight through the Nucleo before the activity is built, so the list
        // already has it on first load.
        runBlocking { nucleo.ausencias.vacaciones(lunesQueViene.toString(), lunesQueViene.plusDays(4).toString(), null) }
        val (_, p) = abrir()
        p.pulsar("Vacaciones y permisos")
        p.esperar("Mis solicitudes").esperar("Pedida ")
        assertTrue(p.textos().toString(), p.contiene("Vacaciones") && p.contiene("Por autorizar"))
    }

    @Test
    fun e12_pidoVacacionesYLlegaAlDueno() {
        val d = Escenario.dueno()
        empleadoEnEsteCelular(d)
        val (_, p) = abrir()
        p.pulsar("Vacaciones y permisos").pulsar("Pedir vacaciones")
        p.esperar("Tienes ")
        // Day 8 of next month, moved past a weekend by at most two steps: a Saturday 8 becomes
        // Monday 10. The test then moves the picker one month ahead and taps the day by the label
        // Formatos.fechaLarga writes, after converting java.time to a kotlinx LocalDate.
        var dia = hoy.plusMonths(1).withDayOfMonth(8)
        while (dia.dayOfWeek == DayOfWeek.SATURDAY || dia.dayOfWeek == DayOfWeek.SUNDAY) dia = dia.plusDays(1)
        p.pulsar("Mes siguiente")
        p.pulsar(Formatos.fechaLarga(kotlinx.datetime.LocalDate(dia.year, dia.monthValue, dia.dayOfMonth)))
        p.pulsar("Enviar")
        p.esperar("Listo: tu solicitud quedó enviada")
        val pendientes = Escenario.pedir("GET", "/v1/aprobaciones/pendientes", acceso = d.acceso).jsonObject.getValue("solicitudes").jsonArray
        // The owner was just created, so this request is the only pending one.
        assertEquals(1, pendientes.size)
        assertEquals("vacaciones", pendientes[0].texto("tipo"))
        assertEquals(dia.toString(), pendientes[0].jsonObject.getValue("datos").texto("desde"))
    }

    @Test
    fun e13_cancelarUnaSolicitudDesdeSuDetalle() {
        val d = Escenario.dueno()
        empleadoEnEsteCelular(d)
        val id = runBlocking {
            nucleo.ausencias.vacaciones(lunesQueViene.toString(), lunesQueViene.plusDays(4).toString(), null).solicitud.id
        }
        val (_, p) = abrir()
        // The trailing space makes "Pedida " match the start of the list entry and not other text
        // with that word.
        p.pulsar("Vacaciones y permisos").pulsar("Pedida ")
        p.pulsar("Cancelar solicitud").pulsar("Sí, cancelar")
        p.esperar("Cancelada")
        assertEquals("cancelada", estadoEnServidor(d, id))
    }

    @Test
    fun p7_elDuenoApruebaUnaSolicitud() {
        val d = Escenario.dueno()
        val id = permisoConDocumentoDesdeOtroCelular(empleadoEnOtroCelular(d))
        val (_, p) = abrir()
        p.entrarComoDueno(d)
        p.pulsar("Ausencias").pulsar("Beto Empleado")
        p.pulsar("Ver foto del documento").esperar("Foto del documento")
        assertTrue(p.textos().toString(), p.textos().none { it.contains("No se pudo mostrar") })
        // "Aprobar" is tapped twice: the second tap finds the same label again after the first, as
        // "Cancelar solicitud" is followed by "Sí, cancelar" in e13.
        p.pulsar("Cerrar").pulsar("Aprobar").pulsar("Aprobar")
        p.esperar("Aprobada")
        assertEquals("aprobada", estadoEnServidor(d, id))
    }

    @Test
    fun p8_unaAusenciaAprobadaSaleEnElCalendarioDelEquipo() {
        val d = Escenario.dueno()
        val id = vacacionesDesdeOtroCelular(empleadoEnOtroCelular(d))
        // The owner approves at level 1 over HTTP, so the calendar test starts from an absence
        // that is already approved.
        Escenario.pedir("POST", "/v1/solicitudes/$id/decidir", """{"decision":"aprobar","nivel":1}""", d.acceso)
        val (_, p) = abrir()
        p.entrarComoDueno(d)
        p.pulsar("Ausencias").pulsar("Calendario del equipo")
        // The calendar moves to next week because the vacation starts on next Monday.
        p.esperar("Quién del equipo tiene ausencia").pulsar("Semana siguiente")
        p.esperar("Beto Empleado")
    }
}
