package mx.com.cyvelio.android

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** J2: links that open the app (onCreate) or reach it open (onNewIntent), and a token typed by hand. */
@RunWith(CorredorApp::class)
class EnlacesTest {
    @Test
    fun unEnlaceAbreLaActivacionOLaConfirmacionDelRegistro() {
        val d = Escenario.dueno()
        val enlace = Escenario.invitacion(d, Escenario.empleado(d))
        val tarjeta = "Vas a ligar este teléfono a Panadería Sol como Beto Empleado."

        // La invitación abre la app (App Link): la activación consulta la invitación sola.
        val control = Robolectric.buildActivity(MainActivity::class.java, ver(enlace)).setup()
        val pantalla = Pantalla(control.get()).esperar(tarjeta)

        // El mismo token pegado a mano dentro del mensaje de WhatsApp.
        pantalla.pulsar("Cancelar").pulsar("Usar otro enlace o escanear un QR")
            .escribir("Enlace del WhatsApp", enlace.substringAfter("t="))
            .pulsar("Activar con el enlace").esperar(tarjeta)

        // Con la app abierta llega el enlace del correo de un registro de patrón: su confirmación.
        val correo = Escenario.correo()
        Escenario.pedir("POST", "/v1/auth/registro/solicitar",
            """{"nombre":"Eva Dueña","nombre_negocio":"Taller Luna","email":"$correo","password":"clave-segura-123","zona_horaria":"America/Mexico_City"}""")
        control.newIntent(ver(Escenario.ultimoEnlace("confirmar-registro")))
        pantalla.esperar("Crea tu negocio")
    }

    private fun ver(enlace: String) = Intent(Intent.ACTION_VIEW, Uri.parse(enlace))
}
