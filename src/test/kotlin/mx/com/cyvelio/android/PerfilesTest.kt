/*
 * Checks that a phone with both an activated employee and a signed-in employer can switch profiles
 * from the home screen's selector, and that each choice is stored under ModeloRaiz.PREF_PERFIL.
 * Both sessions are set up through the nucleo before MainActivity opens, and Pantalla then drives
 * the selector.
 */
package mx.com.cyvelio.android

import kotlinx.coroutines.runBlocking
import mx.com.cyvelio.nucleo.patron.EstadoSesionPatron
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz
import mx.com.cyvelio.nucleo.ui.modelos.Perfil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** E16: one phone, two profiles; the selector switches between the employee's and the employer's. */
@RunWith(CorredorApp::class)
class PerfilesTest {
    /**
     * A getter, so each use reads the current application's nucleo.
     */
    private val nucleo get() = (RuntimeEnvironment.getApplication() as AppCyvelio).nucleo

    @Test
    fun e16CambiarEntrePerfilEmpleadoYPatron() {
        val d = Escenario.dueno()
        Escenario.activadoEnEsteTelefono(Escenario.invitacion(d, Escenario.empleado(d)))
        // The employer signs in before the activity starts, so the first screen already offers
        // both profiles.
        runBlocking { nucleo.patron.iniciarSesion(d.email, d.password) }
        val p = Pantalla(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        p.esperar("Hola, Beto")
            .pulsar("Perfil: Empleado").pulsar("Cambiar a patrón (Panadería Sol)").esperar("Llegaron")
        // The profile is stored by its enum name.
        assertEquals(Perfil.PATRON.name, nucleo.preferencias.leer(ModeloRaiz.PREF_PERFIL))
        p.pulsar("Perfil: Patrón").pulsar("Cambiar a empleado (Beto Empleado)").esperar("Hola, Beto")
        assertEquals(Perfil.EMPLEADO.name, nucleo.preferencias.leer(ModeloRaiz.PREF_PERFIL))
        // The employer's session stays on the phone, ready for the next switch.
        assertTrue(nucleo.patron.estado.value is EstadoSesionPatron.Activa)
    }
}
