package mx.com.cyvelio.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** J1: the program's start, through the real AppCyvelio and MainActivity. */
@RunWith(CorredorApp::class)
class ArranqueTest {
    @Test
    fun unaInstalacionNuevaMuestraLaBienvenida() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Pantalla(actividad).esperar("Soy empleado")
    }
}
