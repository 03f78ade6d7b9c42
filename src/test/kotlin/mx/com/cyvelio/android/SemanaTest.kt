package mx.com.cyvelio.android

import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.cadena.PayloadFirma
import mx.com.cyvelio.nucleo.checadas.SolicitudChecada
import mx.com.cyvelio.nucleo.kiosco.ChecadaKioscoCuerpo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** E7-E10: the employee's week, its signature, the employer's adjustments and Help. */
@RunWith(CorredorApp::class)
@Config(qualifiers = "w400dp-h1400dp")
class SemanaTest {
    private val nucleo get() = (RuntimeEnvironment.getApplication() as AppCyvelio).nucleo

    /** E7: the week's summary, moving a week back and forth, and a clarification the employer gets. */
    @Test
    fun miSemanaPideUnaAclaracion() {
        val (d, emp, p) = empleadoEnInicio()
        p.pulsar("Mi semana").esperar("Esta semana:").esperar("Trabajadas")
        // From today on, each day shows the schedule's hours in the app's format; a Sunday that is a
        // statutory holiday leaves no such day in the week.
        val hoy = Escenario.hoy(d)
        val sinDiaProgramado = LocalDate.parse(hoy).dayOfWeek == DayOfWeek.SUNDAY && Escenario.festivo(hoy, nucleo.sesion.actual()!!.acceso)
        p.desplazarHasta(if (sinDiaProgramado) "Sin horario programado" else "Horario: 9:00 a.m. a 5:00 p.m.", 200f)
        p.desplazarHasta("Esta semana:", -2000f)
        pulsarFlecha(p, izquierda = true)
        p.esperar("Días")
        check(!p.contiene("Esta semana:")) { p.textos() }
        pulsarFlecha(p, izquierda = false)
        p.esperar("Esta semana:")
        p.pulsar("Pedir una aclaración")
        p.escribir("Aclaración", "El martes salí a las 18:00").pulsar("Enviar")
        p.esperar("Enviamos tu aclaración").esperar("El martes salí a las 18:00")
        assertEquals("en_aclaracion", semanaEnPanel(d, emp, lunes(d, 0)))
    }

    /** E8: signing a finished week with the finger, confirmed at the server. */
    @Test
    fun firmaLaSemanaPasada() {
        val (d, _, p) = empleadoEnInicio { d, emp -> checadasDeKiosco(d, emp, lunes(d, -1)) }
        p.pulsar("Mi semana").esperar("Esta semana:")
        pulsarFlecha(p, izquierda = true)
        p.pulsar("Firmar mi semana").esperar("Confirmar semana")
        p.pulsar("Revisé mis días y horas").esperar("Firma aquí con tu dedo")
        dibujarFirma(p)
        check(!p.contiene("Firma aquí con tu dedo")) { p.textos() }
        p.pulsar("Confirmar semana").esperar("Semana confirmada")
        // The owner's panel lists no one for the weeks before their hiring date: the week as the stand-in keeps it.
        val semana = Escenario.pedir("GET", "/v1/yo/semanas/${lunes(d, -1)}", acceso = nucleo.sesion.actual()!!.acceso).jsonObject
        assertEquals("confirmada", semana.texto("estado"))
        assertEquals(64, semana.getValue("confirmacion").jsonObject.texto("firma_trazo_sha256").length)
    }

    /** E9: the employer rejects a flagged check-in, which proposes annulling it; the employee accepts. */
    @Test
    fun aceptaElAjusteDelEmpleador() {
        val (d, emp, p) = empleadoEnInicio { d, _ ->
            runBlocking { nucleo.checar(SolicitudChecada(TipoChecada.ENTRADA, ubicacion = null, pruebaVidaOk = false)) }
            val alerta = Escenario.pedir("GET", "/v1/alertas?estado=abierta", acceso = d.acceso)
                .jsonObject.getValue("alertas").jsonArray.single().jsonObject.texto("id")
            Escenario.pedir("POST", "/v1/alertas/$alerta/revisar", """{"decision":"rechazar","nota":"No estabas en la sucursal"}""", d.acceso)
        }
        p.pulsar("Ver ajustes").esperar("No estabas en la sucursal")
        p.pulsar("Aceptar").pulsar("Aceptar")
        p.esperar("Aceptaste el ajuste.")
        val fila = Escenario.pedir("GET", "/v1/tablero/hoy", acceso = d.acceso).jsonObject.getValue("empleados").jsonArray
            .map { it.jsonObject }.single { it.getValue("empleado").jsonObject.texto("id") == emp }
        assertNull(fila["ultima_checada"]?.takeUnless { it is kotlinx.serialization.json.JsonNull })
    }

    /** E10: Help shows the accepted documents, the photo and the phone; stopping closes the session here and at the server. */
    @Test
    fun ayudaDejaDeUsarLaApp() {
        val (_, _, p) = empleadoEnInicio()
        val sesion = nucleo.sesion.actual()!!
        p.pulsar("Ayuda").esperar("Ayuda y privacidad").esperar("Dispositivo: ${sesion.dispositivoId.take(8)}")
        check(p.textos().any { it.startsWith("Ver ") && it != "Ver mi foto de referencia" }) { p.textos() }
        p.pulsar("Ver mi foto de referencia").esperar("aún no registra tu foto de referencia")
        p.pulsar("Dejar de usar").pulsar("Cerrar sesión")
        p.esperar("Soy empleado")
        val refresco = runCatching { Escenario.pedir("POST", "/v1/auth/refresh", """{"refresh_token":"${sesion.refreshToken}"}""") }
        assertTrue(refresco.exceptionOrNull()?.message.orEmpty(), refresco.exceptionOrNull()?.message?.contains("401") == true)
    }

    // ---- Preparación ----


    /** An employee of a fresh business, this phone activated with its invitation and the documents accepted, at home. */
    private fun empleadoEnInicio(antes: (Escenario.Dueno, String) -> Unit = { _, _ -> }): Triple<Escenario.Dueno, String, Pantalla> {
        val d = Escenario.dueno(dias = 1..7)
        val emp = Escenario.empleado(d)
        Escenario.activadoEnEsteTelefono(Escenario.invitacion(d, emp))
        antes(d, emp)
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return Triple(d, emp, Pantalla(actividad).esperar("Inicio"))
    }

    /** The Monday [semanas] weeks from this one, in the business's time zone. */
    private fun lunes(d: Escenario.Dueno, semanas: Long): LocalDate =
        LocalDate.parse(Escenario.hoy(d)).with(DayOfWeek.MONDAY).plusWeeks(semanas)

    /** The week's state for [emp] in the owner's panel. */
    private fun semanaEnPanel(d: Escenario.Dueno, emp: String, lunes: LocalDate): String =
        Escenario.pedir("GET", "/v1/semanas?semana_inicio=$lunes", acceso = d.acceso).jsonObject.getValue("empleados").jsonArray
            .map { it.jsonObject }.single { it.getValue("empleado").jsonObject.texto("id") == emp }.texto("estado")

    /**
     * A kiosk tablet of the branch that was offline a week: paired with the owner's account, it sends
     * [emp]'s entry and exit of that Monday, identified by PIN and signed with its own key.
     */
    private fun checadasDeKiosco(d: Escenario.Dueno, emp: String, lunes: LocalDate) {
        val llaves = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val kiosco = Escenario.pedir("POST", "/v1/kioscos/emparejar-con-cuenta",
            """{"sucursal_id":"${Escenario.sucursalId(d)}","llave_publica":"${Base64.getEncoder().encodeToString(llaves.public.encoded)}"}""",
            d.acceso).jsonObject.texto("acceso")
        val pin = Escenario.servidor.bitacora.last { "PIN de kiosco" in it }.substringAfterLast(": ").trim()
        val zona = ZoneId.of("America/Mexico_City")
        listOf(TipoChecada.ENTRADA to 9, TipoChecada.SALIDA to 17).forEachIndexed { i, (tipo, hora) ->
            val p = PayloadFirma(
                idCliente = "kiosco-$emp-$i", empleadoId = emp, tipo = tipo,
                horaDispositivo = lunes.atTime(hora, 0).atZone(zona).toInstant().toString(),
                relojMonotonicoMs = 1_000L + i, idArranque = "arranque-kiosco", horaServidorSync = null, monotonicoSyncMs = null,
                idArranqueSync = null, latMicro = null, lngMicro = null, precisionM = null, wifiBssid = null, qrToken = null,
                fotoSha256 = null, pruebaVidaOk = false, ubicacionSimulada = false,
            )
            val firma = Signature.getInstance("SHA256withECDSA").run { initSign(llaves.private); update(p.bytesFirma()); sign() }
            val cuerpo = ChecadaKioscoCuerpo.de(p, Base64.getEncoder().encodeToString(firma), null).copy(identificacion = ChecadaKioscoCuerpo.IDENTIFICACION_PIN, pin = pin)
            Escenario.pedir("POST", "/v1/kiosco/checadas", jsonNucleo.encodeToString(ChecadaKioscoCuerpo.serializer(), cuerpo), kiosco)
        }
    }

    // ---- Lo que Pantalla no alcanza: las flechas sin texto y el dedo ----

    private fun textosDe(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Presses the week's arrow on the left or on the right of the week's name (they carry no text). */
    private fun pulsarFlecha(p: Pantalla, izquierda: Boolean) {
        val nodos = p.nodos()
        val semana = nodos.first { n -> textosDe(n).any { it.contains(" al ") } }
        val fila = semana.boundsInRoot
        val flecha = nodos.filter { it.config.getOrNull(SemanticsActions.OnClick) != null && textosDe(it).isEmpty() }
            .filter { it.boundsInRoot.center.y in fila.top..fila.bottom }
            .single { if (izquierda) it.boundsInRoot.right <= fila.left else it.boundsInRoot.left >= fila.right }
        flecha.config[SemanticsActions.OnClick].action!!.invoke()
        p.avanzar(300)
    }

    /** Draws a stroke with a finger across the signature box: real touch events into the Compose view. */
    private fun dibujarFirma(p: Pantalla) {
        val lienzo = p.nodos().single { n -> textosDe(n).any { it == "Recuadro para firmar con el dedo" } }
        val vista = WindowManagerGlobal.getInstance().windowViews.last()
        val b = lienzo.boundsInWindow
        val y = b.top + b.height / 2
        val inicio = SystemClock.uptimeMillis()
        fun tocar(accion: Int, x: Float, t: Long) {
            val e = MotionEvent.obtain(inicio, inicio + t, accion, x, y, 0)
            vista.dispatchTouchEvent(e)
            e.recycle()
            p.avanzar(16)
        }
        tocar(MotionEvent.ACTION_DOWN, b.left + b.width * 0.1f, 0)
        for (i in 1..20) tocar(MotionEvent.ACTION_MOVE, b.left + b.width * (0.1f + 0.04f * i), 16L * i)
        tocar(MotionEvent.ACTION_UP, b.left + b.width * 0.9f, 16L * 21)
    }
}
