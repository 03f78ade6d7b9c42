package mx.com.cyvelio.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** E4: the employee's home, once this phone is activated and the documents accepted. */
@RunWith(CorredorApp::class)
class InicioEmpleadoTest {
    @Test
    fun elInicioMuestraAlEmpleadoSuNegocioYSusTarjetas() {
        val dueno = Escenario.dueno("Tortillería Luna")
        val enlace = Escenario.invitacion(dueno, Escenario.empleado(dueno, "Carla Pérez"))
        Escenario.activadoEnEsteTelefono(enlace)

        val p = Pantalla(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        p.esperar("Hola, Carla").esperar("Tortillería Luna")
            .esperar("La app no tiene permiso de ubicación precisa")
            .esperar("Último registro").esperar("Aún no tienes registros")
            .esperar("Checar entrada")
            // The absences card with the balance the server sent (a next holiday shows only while one is left this year).
            .esperar("Vacaciones y permisos").esperar("Vacaciones: ")
    }
}
