package mx.com.cyvelio.android

import android.Manifest
import android.app.NotificationManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mx.com.cyvelio.android.push.ServicioPush
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.checadas.SolicitudChecada
import mx.com.cyvelio.nucleo.kiosco.EmpleadoKiosco
import mx.com.cyvelio.nucleo.kiosco.SolicitudChecadaKiosco
import mx.com.cyvelio.nucleo.sincronizacion.TrabajoSincronizacion
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.Semana
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

/**
 * Check-ins kept while the device cannot reach the server: E6 (Mis registros: send now, retry, discard), E15 (the
 * background work sends them; a notice opens its screen), K2 (the kiosk sends its queue now), K5 (leaving kiosk mode
 * deletes what it can no longer send).
 */
@RunWith(CorredorApp::class)
class SinRedTest {
    companion object {
        private lateinit var cable: Cable
        private lateinit var api: String

        /** This class's phones reach the stand-in through [cable], a connection the tests can pull out. */
        @BeforeClass @JvmStatic
        fun conectarPorCable() {
            cable = Cable(CorredorApp.Servidor.enMarcha.puerto)
            api = System.setProperty("cyvelio.api", cable.url)
        }

        @AfterClass @JvmStatic
        fun quitarCable() {
            System.setProperty("cyvelio.api", api)
            cable.desconectar()
        }
    }

    /** A relay between the app and the stand-in; pulled out, it refuses every connection, as a phone without network does. */
    private class Cable(private val destino: Int) {
        private val local = InetAddress.getByName("127.0.0.1")
        private val abiertos = ConcurrentLinkedQueue<Socket>()
        private var escucha: ServerSocket? = ServerSocket(0, 50, local)
        private val puerto = escucha!!.localPort
        val url = "http://127.0.0.1:$puerto"

        init { atender(escucha!!) }

        fun desconectar() {
            escucha?.close()
            escucha = null
            while (abiertos.isNotEmpty()) abiertos.poll()?.close()
        }

        fun conectar() {
            if (escucha != null) return
            escucha = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(local, puerto), 50) }
            atender(escucha!!)
        }

        private fun atender(s: ServerSocket) = thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val a = s.accept()
                    val b = Socket(local, destino)
                    abiertos += a; abiertos += b
                    for ((de, hacia) in listOf(a to b, b to a)) thread(isDaemon = true) {
                        runCatching { de.getInputStream().copyTo(hacia.getOutputStream()) }
                        de.close(); hacia.close()
                    }
                }
            }
        }
    }

    private val app = RuntimeEnvironment.getApplication() as AppCyvelio
    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Leaves no sync scheduled by this class's phones, and the cable plugged in for the next test. */
    @After
    fun limpiar() {
        WorkManager.getInstance(app).cancelUniqueWork("cyvelio.sincronizar").result.get()
        cable.conectar()
    }

    /** An activated employee with a check-in of [tipos] made while the phone had no network; returns the owner. */
    private fun checadasSinRed(negocio: String, nombre: String, vararg tipos: TipoChecada): Escenario.Dueno {
        val dueno = Escenario.dueno(negocio)
        Escenario.activadoEnEsteTelefono(Escenario.invitacion(dueno, Escenario.empleado(dueno, nombre)))
        cable.desconectar()
        for (tipo in tipos) {
            val r = runBlocking { app.nucleo.checar(SolicitudChecada(tipo, ubicacion = null, pruebaVidaOk = true)) }
            assertTrue("$r", r is ResultadoChecar.Guardada)
        }
        return dueno
    }

    @Test @Config(qualifiers = "w411dp-h1400dp")
    fun misRegistrosEnviaLoGuardadoYDejaCorregirLoNoAceptado() {
        val dueno = checadasSinRed("Frutería Norte", "Elsa Gómez", TipoChecada.ENTRADA, TipoChecada.ENTRADA)
        val p = Pantalla(abrir().get()).esperar("Hola, Elsa")
        p.pulsar("Registros").esperar("2 checadas siguen en este teléfono")

        // Back online, the first is sent; the stand-in refuses the second entry in a row (sequence rule).
        cable.conectar()
        p.pulsar("Enviar ahora").esperar("Folio 1").esperar("No aceptadas")
            .esperar("No aceptada: Tu última checada fue entrada; ahora toca inicio de comida o salida.")
        val fila = Escenario.filaEnTablero(dueno)
        assertEquals("entrada", fila.getValue("ultima_checada").texto("tipo"))

        // Retried, it waits again; sent, it is refused again; discarded, it leaves the phone.
        p.pulsar("Reintentar").esperar("1 checada sigue en este teléfono")
        p.pulsar("Enviar ahora").esperar("No aceptadas")
        p.pulsar("Descartar").esperar("¿Cancelar esta checada?").pulsar("Cancelar checada")
        repeat(100) { if (p.contiene("No aceptadas")) p.avanzar(50) }
        assertFalse(p.contiene("No aceptadas"))
        assertTrue(runBlocking { app.nucleo.observarCola().first() }.isEmpty())
        assertEquals(fila, Escenario.filaEnTablero(dueno))
    }

    @Test
    fun elTrabajoDeFondoEnviaLoGuardadoYUnAvisoAbreSuPantalla() {
        val dueno = checadasSinRed("Frutería Sur", "Fausto Díaz", TipoChecada.ENTRADA)
        cable.conectar()

        // What ProgramadorWorkManager left scheduled, run as WorkManager runs it once the network is back.
        val wm = WorkManagerImpl.getInstance(app)
        val info = wm.getWorkInfosForUniqueWork("cyvelio.sincronizar").get().last()
        assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
        val clase = info.tags.single { it == TrabajoSincronizacion::class.java.name }
        val parametros = WorkerParameters(
            info.id, Data.EMPTY, info.tags, WorkerParameters.RuntimeExtras(), info.runAttemptCount, info.generation,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            { _, _, _ -> error("sin progreso") }, { _, _, _ -> error("sin primer plano") },
        )
        val trabajo = wm.configuration.workerFactory.createWorkerWithDefaultFallback(app, clase, parametros) as TrabajoSincronizacion
        assertEquals(ListenableWorker.Result.success(), runBlocking { trabajo.doWork() })
        assertEquals("entrada", Escenario.filaEnTablero(dueno).getValue("ultima_checada").texto("tipo"))
        assertTrue(runBlocking { app.nucleo.observarCola().first() }.isEmpty())

        // A weekly notice arrives by push; tapping it opens that week.
        val controlador = abrir()
        val p = Pantalla(controlador.get()).esperar("Hola, Fausto")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val lunes = LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1)
        Robolectric.buildService(ServicioPush::class.java).get().onMessageReceived(
            RemoteMessage.Builder("cyvelio").addData("tipo", "aviso_semanal").addData("semana_inicio", lunes.toString()).build(),
        )
        val nm = app.getSystemService(NotificationManager::class.java)
        controlador.newIntent(shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent)
        p.esperar(Formatos.rangoSemana(Semana(kotlinx.datetime.LocalDate.parse(lunes.toString()), TimeZone.UTC))).esperar("Días trabajados")
        assertFalse(p.contiene("Hola, Fausto"))
    }

    /** This tablet paired as the kiosk of [negocio]'s branch; an employee of that branch. */
    private fun kioscoConEmpleado(negocio: String): Pair<Escenario.Dueno, EmpleadoKiosco> {
        val d = kioscoDe(negocio)
        return d to EmpleadoKiosco(Escenario.empleado(d, "Gina Luna"), nombreCorto = "Gina")
    }

    /** The owner uploads [empleadoId]'s reference photo from the web panel (signed upload URL, then confirm). */
    private fun fotoDeReferencia(d: Escenario.Dueno, empleadoId: String) {
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())
        val sha = MessageDigest.getInstance("SHA-256").digest(jpeg).joinToString("") { "%02x".format(it) }
        val subida = Escenario.pedir("POST", "/v1/empleados/$empleadoId/rostro/url-subida", """{"bytes":${jpeg.size},"sha256":"$sha"}""", d.acceso).jsonObject
        val url = subida.getValue("url").jsonPrimitive.content
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url)).PUT(HttpRequest.BodyPublishers.ofByteArray(jpeg))
            .header("Content-Type", "image/jpeg").build(), HttpResponse.BodyHandlers.discarding())
        Escenario.pedir("POST", "/v1/empleados/$empleadoId/rostro",
            """{"subida_id":"${subida.getValue("subida_id").jsonPrimitive.content}","sha256":"$sha"}""", d.acceso)
    }

    /** The kiosk's check-in (its face identification needs a camera) made while the tablet cannot reach the server. */
    private fun checarEnKioscoSinRed(e: EmpleadoKiosco) {
        cable.desconectar()
        val r = runBlocking { app.nucleo.kiosco.checar(SolicitudChecadaKiosco(e, TipoChecada.ENTRADA, ubicacion = null, pruebaVidaOk = true, similitud = 0.8f)) }
        assertTrue("$r", r is ResultadoChecar.Guardada)
    }

    /** Opens the app on a tablet whose Wi-Fi has validated internet. */
    private fun abrirKiosco(): Pantalla {
        redConInternet()
        return Pantalla(abrir().get())
    }

    @Test
    fun k2ElKioscoEnviaAhoraLoQueGuardoSinRed() {
        val (dueno, gina) = kioscoConEmpleado("Kiosco Siete")
        fotoDeReferencia(dueno, gina.id)
        checarEnKioscoSinRed(gina)
        val p = abrirKiosco()
        p.pulsar("Continuar sin todos los permisos").mantener("Kiosco Siete").esperar("Esta tablet es el kiosco")
            .esperar("1 checada sigue en la tablet y se enviará al haber internet.")
        cable.conectar()
        p.pulsar("Enviar ahora").esperar("Todo está enviado.")
        assertEquals("entrada", Escenario.filaEnTablero(dueno).getValue("ultima_checada").texto("tipo"))
    }

    @Test
    fun k5AlSalirDelModoKioscoSeBorranLasChecadasSinEnviar() {
        val (dueno, gina) = kioscoConEmpleado("Kiosco Ocho")
        checarEnKioscoSinRed(gina)
        // Meanwhile the owner deactivates the kiosk from the web panel; the tablet's connection comes back.
        Escenario.pedir("POST", "/v1/kioscos/${app.nucleo.kiosco.sesion.actual()!!.kiosco.id}/revocar", acceso = dueno.acceso)
        cable.conectar()
        val p = abrirKiosco()
        p.esperar("Este kiosco se desactivó").esperar("1 checada quedó en la tablet sin enviar")
            .pulsar("Salir del modo kiosco").pulsar("Salir")
            .esperar("1 checada sin enviar se borrará").esperar("Gina · Entrada")
        p.pulsar("Borrar 1 y salir").esperar("Usar esta tableta como kiosco")
        assertTrue(runBlocking { app.nucleo.kiosco.sinEnviar() }.isEmpty())
        assertFalse(Escenario.filaEnTablero(dueno).containsKey("ultima_checada"))
    }
}
