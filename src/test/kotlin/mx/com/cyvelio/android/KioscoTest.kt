/*
 * Exercises the tablet as a branch kiosk through MainActivity: setting it up from the welcome
 * screen with the owner's credentials, the kiosk home and its admin dialog, checking in without a
 * camera or across a rotation, the QR token, and leaving or revoking kiosk mode. Most tests pair
 * the tablet through kioscoDe, which takes the pairing code from the server's log and hands it to
 * the app's Nucleo. They then open the app with abrir, which first marks the network as having
 * validated internet. Assertions read back what the server holds using the kiosk's own session,
 * and the QR test recomputes the time-based token from the session's secret.
 */
package mx.com.cyvelio.android

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.cripto.base64ABytes
import mx.com.cyvelio.nucleo.kiosco.TokenQr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** K1–K6: the tablet as the branch's kiosk, through MainActivity and the stand-in. */
@RunWith(CorredorApp::class)
class KioscoTest {
    /**
     * Looked up on every access, so it follows the application of the running test.
     */
    private val nucleo: Nucleo get() = (RuntimeEnvironment.getApplication() as AppCyvelio).nucleo

    /** Opens the app on a tablet whose Wi-Fi has validated internet. */
    private fun abrir(): Activity {
        // Set before the activity is built, so the screens see a validated connection from their
        // start.
        redConInternet()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** What the stand-in knows of this tablet's kiosk, asked with the kiosk's own session. */
    private fun kioscoEnServidor() =
        Escenario.pedir("GET", "/v1/kiosco", acceso = nucleo.kiosco.sesion.accesoVigente()).jsonObject

    /**
     * Walks ruta one key at a time through nested JSON objects and returns the leaf as text; for
     * example ("kiosco", "id") reads o["kiosco"]["id"]. A missing key throws
     * NoSuchElementException from getValue.
     */
    private fun texto(o: kotlinx.serialization.json.JsonElement, vararg ruta: String) =
        ruta.fold(o) { e, c -> e.jsonObject.getValue(c) }.jsonPrimitive.content

    /**
     * Bundles the paired business's owner with the screen driver, so tests can both sign in as the
     * owner and keep pressing buttons.
     */
    private class Kiosco(val dueno: Escenario.Dueno, val p: Pantalla)

    /** An owner's business whose branch's tablet is paired with the code the web panel shows; the kiosk home open. */
    private fun kioscoEmparejado(negocio: String): Kiosco {
        val d = kioscoDe(negocio)
        /**
         * Pairing happens before the app opens, so it starts in kiosk mode; the permissions prompt
         * is passed without granting, and the home is recognised by its "Salir a comer" button.
         */
        return Kiosco(d, Pantalla(abrir()).pulsar("Continuar sin todos los permisos").esperar("Salir a comer"))
    }

    @Test
    fun k1ConfigurarLaTabletComoKioscoDesdeLaBienvenida() {
        val d = Escenario.dueno("Kiosco Uno")
        val actividad = abrir()
        val p = Pantalla(actividad)
        // The owner signs in, names the tablet and skips permissions; the header then joins branch
        // and tablet names, and the branch is expected to be Centro, as the server check below
        // confirms.
        p.pulsar("Usar esta tableta como kiosco")
            .escribir("Correo", d.email).escribir("Contraseña", d.password).pulsar("Continuar")
            .esperar("¿En qué sucursal quedará la tablet?")
            .escribir("Nombre de la tablet", "Entrada principal")
            .pulsar("Usar esta tablet como kiosco")
            .pulsar("Continuar sin todos los permisos")
            .esperar("Centro · Entrada principal")
        assertTrue(p.contiene("Salir a comer") && p.contiene("En línea"))

        // Read with the kiosk's session, so a successful reply proves the pairing itself.
        val info = kioscoEnServidor()
        assertEquals(d.empresaId, texto(info, "empresa", "id"))
        assertEquals("Centro", texto(info, "sucursal", "nombre"))
        assertEquals("Entrada principal", texto(info, "kiosco", "nombre"))
    }

    @Test
    fun k1RegresarMientrasEntraNoDejaLaCuentaAbierta() {
        val d = Escenario.dueno("Kiosco Regreso")
        val actividad = abrir() as ComponentActivity
        val p = Pantalla(actividad)
        // Back is pressed in the same main-thread task as the Continue press, before any sign-in
        // reply can arrive.
        p.pulsar("Usar esta tableta como kiosco")
            .escribir("Correo", d.email).escribir("Contraseña", d.password)
            .pulsar("Continuar") { actividad.onBackPressedDispatcher.onBackPressed() }
            .esperar("Usar esta tableta como kiosco")
        // Gives a late sign-in reply time to land; starting again must still show the credentials
        // form, not the branch choice.
        p.avanzar(3_000)
        p.pulsar("Usar esta tableta como kiosco").avanzar(3_000)
        assertFalse(p.contiene("¿En qué sucursal quedará la tablet?"))
        assertTrue(p.contiene("Contraseña"))
    }

    @Test
    fun k2InicioDelKioscoYSuDialogoDeAdministracion() {
        val k = kioscoEmparejado("Kiosco Dos")
        val p = k.p
        // Some text must start with a clock time, such as "9:05" or "14:30"; on failure the
        // message lists every text shown.
        assertTrue(p.textos().toString(), p.textos().any { Regex("""^\d{1,2}:\d{2}""").containsMatchIn(it) })
        listOf("Entrada", "Salir a comer", "Regresar de comer", "Salida", "En línea").forEach { assertTrue(it, p.contiene(it)) }
        // The admin dialog opens on a long press over the business name, which mantener holds for
        // about a second of real time.
        p.mantener("Kiosco Dos").esperar("Esta tablet es el kiosco").esperar("Todo está enviado.")
            .pulsar("Comprobar con el servidor").esperar("El kiosco sigue activo.")
            .pulsar("Cerrar")
        assertTrue(!p.contiene("Esta tablet es el kiosco"))
    }

    @Test
    fun k3ChecarEnElKioscoSinCamara() {
        val k = kioscoEmparejado("Kiosco Tres")
        k.p.pulsar("Entrada").esperar("Sin cámara").esperar("Permitir cámara")
            .pulsar("Cancelar").esperar("Salir a comer")
        // Cancelling at the camera request must leave nothing queued to send.
        assertTrue(runBlocking { nucleo.kiosco.sinEnviar() }.isEmpty())
    }

    @Test
    fun k3GirarLaTabletDuranteLaChecadaYCancelarVuelveAlInicio() {
        kioscoDe("Kiosco Giro")
        redConInternet()
        // Keeps the controller, not just the activity, so the test can recreate it the way a
        // rotation would.
        val control = Robolectric.buildActivity(MainActivity::class.java).setup()
        Pantalla(control.get()).pulsar("Continuar sin todos los permisos").pulsar("Entrada").esperar("Permitir cámara")
        control.recreate()
        // After recreation the camera request must still be on screen, and Cancel must still lead
        // back to the kiosk home.
        Pantalla(control.get()).pulsar("Cancelar").esperar("Salir a comer")
    }

    @Test
    fun k4ElQrDelKioscoLlevaUnTokenVigente() {
        val k = kioscoEmparejado("Kiosco Cuatro")
        k.p.pulsar("Ir a inicio").esperar("Código QR del kiosco para checar con la app").esperar("Escanea este código")
        // The text the screen encodes (it draws nucleo.kiosco.qr() of this 30 s window).
        val (prefijo, kioscoId, token) = nucleo.kiosco.qr()!!.texto.split(":")
        // The QR text has three colon-separated parts: a fixed prefix, the kiosk's id on the
        // server and the current token.
        assertEquals("chk1", prefijo)
        assertEquals(texto(kioscoEnServidor(), "kiosco", "id"), kioscoId)
        // The QR secret is held base64-encoded in the kiosk session.
        val secreto = base64ABytes(nucleo.kiosco.sesion.actual()!!.secretoQr)
        // The token window is computed from the app's official time, not the device clock.
        val paso = TokenQr.paso(nucleo.ahoraOficialMs())
        // Accepts the windows either side of the current one, so a token made just before a window
        // boundary still matches; with step N, the tokens of N-1, N and N+1 all count.
        assertTrue((paso - 1..paso + 1).any { TokenQr.token(secreto, it) == token })
        k.p.pulsar("Volver").esperar("Salir a comer")
    }

    @Test
    fun k5SalirDelModoKioscoConLaCuentaDelDueno() {
        val k = kioscoEmparejado("Kiosco Cinco")
        // Kept before leaving, so the test can show afterwards that the server no longer accepts
        // it.
        val acceso = nucleo.kiosco.sesion.accesoVigente()
        k.p.pulsar("Salir del modo kiosco").esperar("Entra con el correo y la contraseña")
            .escribir("Correo", k.dueno.email).escribir("Contraseña", k.dueno.password)
            .pulsar("Salir del modo kiosco")
            .esperar("Soy empleado")
        // The old kiosk access must now be refused with dispositivo_no_autorizado.
        val e = runCatching { Escenario.pedir("GET", "/v1/kiosco", acceso = acceso) }.exceptionOrNull()
        assertTrue("$e", e?.message.orEmpty().contains("dispositivo_no_autorizado"))
    }

    @Test
    fun k6ElDuenoDesactivaElKioscoDesdeElPanel() {
        val k = kioscoEmparejado("Kiosco Seis")
        val id = texto(kioscoEnServidor(), "kiosco", "id")
        // The owner revokes the kiosk on the server; the tablet only learns of it when it asks the
        // server.
        Escenario.pedir("POST", "/v1/kioscos/$id/revocar", acceso = k.dueno.acceso)
        k.p.mantener("Kiosco Seis").pulsar("Comprobar con el servidor")
            .esperar("Este kiosco se desactivó")
        // Once deactivated, the kiosk offers a way out of kiosk mode.
        assertTrue(k.p.contiene("Salir del modo kiosco"))
    }
}

/** The phone's Wi-Fi with validated internet, as a kiosk's tablet has it (the kiosk checks it before sending). */
internal fun redConInternet() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    // Both INTERNET and VALIDATED are set, so the connection counts as working internet.
    val capacidades = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    // The capabilities are attached to the active network, the one the app reads.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capacidades)
}

/** [negocio]'s owner, whose branch's tablet (this one) is paired as its kiosk with the code the web panel shows. */
internal fun kioscoDe(negocio: String): Escenario.Dueno {
    val d = Escenario.dueno(negocio)
    // Takes the most recent server log line for this business's pairing code, and its last six
    // characters as the code; with no such line, last throws.
    val codigo = Escenario.servidor.bitacora.last { "Panel web de $negocio: código para emparejar" in it }.takeLast(6)
    // Pairs through the app's Nucleo and blocks until done, so the tablet is already a kiosk when
    // an activity opens.
    runBlocking { (RuntimeEnvironment.getApplication() as AppCyvelio).nucleo.kiosco.emparejar(codigo) }
    return d
}
