package mx.com.cyvelio.android

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.checadas.SolicitudChecada
import mx.com.cyvelio.nucleo.geo.Ubicacion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import java.time.Duration
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/** P3, P4: the owner's Today board and the business setup, through MainActivity against the stand-in. */
@RunWith(CorredorApp::class)
class NegocioTest {
    private val nucleo get() = (RuntimeEnvironment.getApplication() as AppCyvelio).nucleo

    /** This phone has no fingerprint sensor: signing in makes no fingerprint offer. */
    @Before
    fun sinSensorDeHuella() {
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication()
            .getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
    }

    /** Opens the app on a fresh install and signs [d] in with e-mail and password. */
    private fun entrar(d: Escenario.Dueno): Pantalla =
        Pantalla(Robolectric.buildActivity(MainActivity::class.java).setup().get())
            .escribir("Correo", d.email).escribir("Contraseña", d.password).pulsar("Entrar")

    @Test
    fun p3HoyMuestraElTableroYFiltraPorSucursal() {
        val d = Escenario.dueno()
        val norte = Escenario.pedir("POST", "/v1/sucursales",
            """{"nombre":"Norte","lat":19.5,"lng":-99.2,"radio_m":150,"zona_horaria":"America/Mexico_City"}""", d.acceso).texto("id")
        val beto = Escenario.empleado(d, "Beto Empleado")
        // Carla works every day from midnight to 00:01 and has not come: by now, an absence. Around
        // midnight in Mexico City the test first waits for 00:01, so that she has missed the day it reads.
        fueraDeLaMedianoche()
        val madrugada = Escenario.pedir("POST", "/v1/horarios", """{"nombre":"Madrugada","tolerancia_min":0,"comida_sin_goce":false,"dias":[""" +
            (1..7).joinToString(",") { """{"dia":$it,"inicio":"00:00","fin":"00:01","comida_min":0}""" } + "]}", d.acceso).texto("id")
        Escenario.empleado(d, "Carla Ausente", madrugada)
        val p = entrar(d).esperar("Hoy").esperar("Sucursal: Todas las sucursales")
        // Beto checks in at the branch from his own profile on this phone (one phone, two profiles).
        val r = runBlocking {
            nucleo.activar(Escenario.invitacion(d, beto), false, null)
            nucleo.checar(SolicitudChecada(TipoChecada.ENTRADA, Ubicacion(19.4326, -99.1332, 10.0), pruebaVidaOk = false))
        }
        assertTrue("$r", r is ResultadoChecar.Registrada)

        p.pulsar("Actualizar")
        p.desplazarHasta("Beto Empleado").esperar("Desde las")
        // The summary counts Carla once, as an absence, and nobody still to come; on a statutory
        // holiday (the stand-in's own list) nobody is expected, so she rests and nothing is missed.
        val cifras = p.desplazarHasta("Sin llegar", -300f).describir().lines()
        val faltas = if (Escenario.festivo(Escenario.hoy(d), nucleo.sesion.actual()!!.acceso)) 0 else 1
        assertTrue(cifras.toString(), "0 · Sin llegar" in cifras && "$faltas · Faltas" in cifras)

        // Only Norte's board: nobody there today.
        p.desplazarHasta("Sucursal: Todas las sucursales", -300f).pulsar("Sucursal: Todas las sucursales").pulsar("Norte").esperar("Sucursal: Norte")
        p.desplazarHasta("No hay nadie para este día.")
        assertFalse(p.contiene("Beto Empleado"))
        assertTrue(Escenario.pedir("GET", "/v1/tablero/hoy?sucursal_id=$norte", acceso = d.acceso)
            .jsonObject["empleados"]?.jsonArray.isNullOrEmpty())
    }

    /** In the minute before or after midnight in Mexico City, waits until 00:01:05 there. */
    private fun fueraDeLaMedianoche() {
        val ahora = ZonedDateTime.now(ZoneId.of("America/Mexico_City"))
        val hora = ahora.toLocalTime()
        if (hora >= LocalTime.of(0, 1, 5) && hora < LocalTime.of(23, 59)) return
        val dia = if (hora < LocalTime.NOON) ahora.toLocalDate() else ahora.toLocalDate().plusDays(1)
        Thread.sleep(Duration.between(ahora, dia.atTime(0, 1, 5).atZone(ahora.zone)).toMillis())
    }

    @Test
    fun p4ConfiguraSucursalConGeocercaYHorario() {
        // An owner who registered and confirmed from the web, with no branch yet.
        val d = Escenario.registrado("Papelería Río")
        // Signing in takes the owner without branches straight to the setup.
        val p = entrar(d).esperar("Paso 1 de 2")
            .escribir("Nombre de la sucursal", "Matriz")
            .escribir("Coordenadas (latitud, longitud)", "19.4326, -99.1332")
            .esperar("Mapa de la sucursal con una geocerca de 100 metros de radio")
        // No tiles here (the stand-in has none): the map says so and the setup goes on.
        p.esperar("No se pudo cargar el mapa.")
        p.pulsar("Guardar y continuar").esperar("Paso 2 de 2")
        // Back to the branch with the step's own button (the top bar's arrow, also "Atrás", leaves the
        // setup): saving again edits the same branch.
        p.nodos().first { "Atrás" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        p.avanzar()
        p.escribir("Nombre de la sucursal", "Matriz Centro").pulsar("Guardar y continuar")
            .esperar("Horario de trabajo").pulsar("Lunes a sábado").pulsar("Guardar horario")
            .esperar("Tu negocio está listo").esperar("Sucursal «Matriz Centro» con radio de 100 m y horario «Lunes a sábado».")

        val sucursal = Escenario.pedir("GET", "/v1/sucursales", acceso = d.acceso).jsonArray.single()
        assertEquals("Matriz Centro", sucursal.texto("nombre"))
        assertEquals(19.4326, sucursal.texto("lat").toDouble(), 1e-6)
        assertEquals(-99.1332, sucursal.texto("lng").toDouble(), 1e-6)
        assertEquals(100, sucursal.texto("radio_m").toInt())
        val horario = Escenario.pedir("GET", "/v1/horarios", acceso = d.acceso).jsonArray.single()
        assertEquals("Lunes a sábado", horario.texto("nombre"))
        assertEquals(6, horario.jsonObject.getValue("dias").jsonArray.size)
        // "Ir a Hoy" ends the setup; Today no longer asks to set the business up.
        p.pulsar("Ir a Hoy").esperar("Llegaron")
        assertFalse(p.contiene("Termina de configurar tu negocio"))
    }
}
