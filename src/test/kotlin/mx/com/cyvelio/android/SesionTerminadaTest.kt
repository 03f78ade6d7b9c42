/*
 * Checks that once the server stops honouring an employee's session, the app opens on the
 * ended-session screen and can activate the same phone with a new invitation for another employee.
 * Ana is activated and her access expired directly through the nucleo, while Beto's activation
 * runs through the UI, after which the owner's device list must include him.
 */
package mx.com.cyvelio.android

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** E14: the session ended on this phone, and activating it with another invitation. */
@RunWith(CorredorApp::class)
class SesionTerminadaTest {
    private val nucleo get() = (RuntimeEnvironment.getApplication() as AppCyvelio).nucleo

    @Test
    fun e14LaSesionTerminaYSeActivaConOtraInvitacion() {
        val d = Escenario.dueno()
        val ana = Escenario.empleado(d, "Ana Previa")
        runBlocking { nucleo.activar(Escenario.invitacion(d, ana), false, null) }
        // The owner removes Ana; once her access runs out, the server refuses to renew it.
        Escenario.pedir("POST", "/v1/empleados/$ana/baja", "{}", d.acceso)
        runBlocking {
            nucleo.sesion.adoptar(nucleo.sesion.actual()!!.copy(accesoExpiraMs = 0))
            // This call is expected to fail after the removal; runCatching keeps that failure from
            // ending the test before the screen is checked.
            runCatching { nucleo.yo() }
        }
        val beto = Escenario.empleado(d)
        Pantalla(Robolectric.buildActivity(MainActivity::class.java).setup().get())
            .esperar("Tu sesión terminó").pulsar("Activar con una nueva invitación")
            .escribir("Enlace del WhatsApp", Escenario.invitacion(d, beto)).pulsar("Activar con el enlace")
            .esperar("Vas a ligar este teléfono a Panadería Sol como Beto Empleado.").pulsar("Confirmar")
            .esperar("Permisos para checar")
        // Each device entry is reduced to its employee_id, so the check only asks whether some
        // device now belongs to Beto.
        val dispositivos = Escenario.pedir("GET", "/v1/dispositivos", acceso = d.acceso).jsonArray
            .map { it.jsonObject.getValue("empleado_id").jsonPrimitive.content }
        assertTrue(beto in dispositivos)
    }
}
