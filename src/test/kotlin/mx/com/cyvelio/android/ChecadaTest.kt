package mx.com.cyvelio.android

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * E5: checking in from the phone. The face comparison needs a camera and a reference photo; without
 * them the app's own path stops before anything is sent and tells the employee what to do instead.
 */
@RunWith(CorredorApp::class)
class ChecadaTest {
    @Test
    fun sinFotoDeReferenciaLaChecadaSeDetieneYOfreceAlternativas() {
        val dueno = Escenario.dueno("Tortillería Sol")
        val enlace = Escenario.invitacion(dueno, Escenario.empleado(dueno, "Dora Ruiz"))
        Escenario.activadoEnEsteTelefono(enlace)

        val p = Pantalla(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        p.esperar("Hola, Dora").pulsar("Checar entrada")
            .esperar("Falta tu foto de referencia")
            .esperar("Checa en el kiosco de tu sucursal.")
            .esperar("Pide a tu patrón que registre tu checada desde el panel.")

        // Nothing reached the server: the owner's board shows no check-in of hers today.
        val fila = Escenario.filaEnTablero(dueno)
        assertEquals("Dora Ruiz", fila.getValue("empleado").jsonObject.getValue("nombre").jsonPrimitive.content)
        assertEquals(null, fila["ultima_checada"])
        assertEquals(null, fila["primera_entrada"])

        p.pulsar("Volver").esperar("Hola, Dora")
    }
}
