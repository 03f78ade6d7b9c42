package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import mx.com.cyvelio.android.AppCyvelio
import mx.com.cyvelio.android.CorredorApp
import mx.com.cyvelio.android.Escenario
import mx.com.cyvelio.nucleo.ConfigEnlaces
import mx.com.cyvelio.nucleo.sesion.EstadoSesion
import mx.com.cyvelio.nucleo.ui.plataforma.BuzonEnlaces
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/** The stage rules of the root model, over the Nucleo that AppCyvelio builds, against the backend stand-in. */
@RunWith(CorredorApp::class)
class ModeloRaizTest {
    private val nucleo = (RuntimeEnvironment.getApplication() as AppCyvelio).nucleo
    private val fallas = CopyOnWriteArrayList<Throwable>()
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> fallas += e })
    private val buzon = BuzonEnlaces()
    private val host = ConfigEnlaces().host

    /** The model as App builds it (a restart of the screen builds another over the same Nucleo). */
    private fun raiz() = ModeloRaiz(nucleo, buzon, alcance)

    /** The screen goes away and the app starts again over the same process. */
    private fun reiniciar(): ModeloRaiz {
        alcance.coroutineContext.job.children.forEach { it.cancel() }
        return raiz()
    }

    private fun ModeloRaiz.esperar(quiero: (Etapa) -> Boolean): Etapa = runBlocking {
        withTimeoutOrNull(20_000) { etapa.first(quiero) } ?: error("La etapa se quedó en ${etapa.value}; carga ${datos.carga.value}; fallas $fallas")
    }

    private fun ModeloRaiz.esperar(e: Etapa) = esperar { it == e }

    @After
    fun fin() = alcance.cancel()

    @Test
    fun instalacionNuevaYLosEnlacesQueLlegan() {
        val invitacion = "https://$host/activar?t=inv_" + "a".repeat(32)
        // A link that came before the screen (cold start) opens the activation with it.
        assertTrue(buzon.recibir(invitacion))
        val raiz = raiz()
        raiz.esperar(Etapa.Activacion(invitacion, null, true))
        raiz.cancelarActivacion()
        raiz.esperar(Etapa.Bienvenida)
        assertFalse(buzon.recibir("https://otro.example/activar?t=inv_" + "a".repeat(32)))
        // A registration confirmation comes over what is open, and leaving it goes back.
        raiz.soyEmpleado()
        raiz.esperar(Etapa.Activacion(null, null, true))
        buzon.recibir("https://$host/confirmar-registro?t=reg_" + "b".repeat(32))
        raiz.esperar(Etapa.ConfirmarRegistro("reg_" + "b".repeat(32), null))
        raiz.cancelarConfirmarRegistro()
        raiz.esperar(Etapa.Activacion(null, null, true))
        raiz.cancelarActivacion()
        raiz.soyPatron()
        raiz.esperar(Etapa.AccesoPatron(null, vencida = false, iniciarSesion = false, inicio = true))
    }

    @Test
    fun empleadoActivadoPermisosDocumentosReinicioYSesionVencida() {
        val d = Escenario.dueno()
        val empleado = Escenario.empleado(d)
        val enlace = Escenario.invitacion(d, empleado)
        val raiz = raiz()
        raiz.esperar(Etapa.Bienvenida)
        buzon.recibir(enlace)
        raiz.esperar(Etapa.Activacion(enlace, null, true))
        raiz.activacionTerminada(runBlocking { nucleo.activar(enlace, false, null) })
        raiz.esperar(Etapa.Permisos)
        raiz.permisosVistos()
        val documentos = (raiz.esperar { it is Etapa.Documentos } as Etapa.Documentos).documentos
        assertEquals(listOf("aviso_privacidad", "consentimiento_biometrico"), documentos.map { it.tipo })

        // Restarted, the activated employee goes past the permissions straight to what is pending.
        val otra = reiniciar()
        otra.esperar { it is Etapa.Documentos }
        documentos.forEach(otra::documentoAceptado)
        otra.esperar(Etapa.Principal)

        // The owner removes the employee: once the access runs out the refresh is refused and the session ends.
        Escenario.pedir("POST", "/v1/empleados/$empleado/baja", "{}", d.acceso)
        runBlocking {
            nucleo.sesion.adoptar(nucleo.sesion.actual()!!.copy(accesoExpiraMs = 0))
            runCatching { nucleo.yo() }
        }
        val fin = otra.esperar { it is Etapa.SesionTerminada } as Etapa.SesionTerminada
        assertEquals(empleado, fin.empleado.id)
        assertTrue(nucleo.estadoSesion.value is EstadoSesion.Vencida)
    }

    @Test
    fun kioscoConfiguradoYUnEnlaceQueLlegaEnModoKiosco() {
        val d = Escenario.dueno()
        val raiz = raiz()
        raiz.configurarKiosco()
        raiz.esperar(Etapa.ConfigurarKiosco)
        runBlocking {
            val cuenta = nucleo.kiosco.entrarParaConfigurar(d.email, d.password)
            nucleo.kiosco.emparejarConCuenta(cuenta, Escenario.sucursalId(d))
        }
        raiz.esperar(Etapa.Kiosco)
        val invitacion = Escenario.invitacion(d, Escenario.empleado(d))
        assertTrue(buzon.recibir(invitacion))
        runBlocking { withTimeoutOrNull(20_000) { buzon.pendiente.first { it == null }; true } ?: error("El enlace no se tomó; fallas $fallas") }
        // Taken and dropped: nothing opens under the kiosk.
        assertNull(raiz.solicitud.value)
        assertEquals(Etapa.Kiosco, raiz.etapa.value)
    }

    @Test
    fun patronQueEntraYVuelveAEntrar() {
        val d = Escenario.dueno()
        val raiz = raiz()
        raiz.soyPatron()
        raiz.esperar(Etapa.AccesoPatron(null, vencida = false, iniciarSesion = false, inicio = true))
        runBlocking { nucleo.patron.iniciarSesion(d.email, d.password) }
        raiz.accesoPatronTerminado()
        raiz.esperar(Etapa.Patron)
        reiniciar().esperar(Etapa.Patron)
    }
}
