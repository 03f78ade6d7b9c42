package mx.com.cyvelio.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/**
 * The app's start command (README): the backend stand-in, then MainActivity with the real AppCyvelio
 * under Robolectric pointed at it, and what the first screen shows, printed.
 */
@RunWith(CorredorApp::class)
class Arrancar {
    @Test
    fun arrancar() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pantalla = Pantalla(actividad)
        pantalla.avanzar(2_000)
        println("Servidor de prueba: ${CorredorApp.Servidor.enMarcha.url}")
        println("---- La pantalla muestra ----\n${pantalla.describir()}\n----")
    }
}
