/*
 * Runs three employee onboarding steps through MainActivity under the CorredorApp runner:
 * activating from an invitation link, the permissions screen, and the privacy notice with the
 * biometric consent. Each test first activates the phone directly through the app's Nucleo, so the
 * activity opens already past that step. It then drives the screens with Pantalla and checks the
 * result on the server Escenario talks to, or in the app's stored preferences.
 */
package mx.com.cyvelio.android

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mx.com.cyvelio.nucleo.ui.modelos.ModeloRaiz
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** E1, E2, E3: the employee's first steps on this phone. */
@RunWith(CorredorApp::class)
class InicioTest {
    /**
     * A getter rather than a stored field, so the application's Nucleo is looked up on every
     * access.
     */
    private val nucleo get() = (RuntimeEnvironment.getApplication() as AppCyvelio).nucleo

    /** Activa este teléfono por el núcleo de la app, como si se hubiera hecho antes. */
    private fun activadoAntes(enlace: String) = runBlocking { nucleo.activar(enlace, false, null) }

    /**
     * Lists the empleado_id of every device the server holds for d's business, read with the
     * owner's access; e1 expects Beto's id among them.
     */
    private fun dispositivos(d: Escenario.Dueno) =
        Escenario.pedir("GET", "/v1/dispositivos", acceso = d.acceso).jsonArray.map { it.jsonObject.getValue("empleado_id").jsonPrimitive.content }

    @Test
    fun e1ActivarConUnaInvitacionQueReemplazaOtraSesion() {
        val d = Escenario.dueno()
        // Activating with Ana Previa's invitation first leaves an existing session on the phone,
        // which Beto's link must then replace.
        activadoAntes(Escenario.invitacion(d, Escenario.empleado(d, "Ana Previa")))
        val beto = Escenario.empleado(d)
        // Only the token after "t=" is kept, so it can be put into the app's own URI scheme below.
        val token = Escenario.invitacion(d, beto).substringAfter("t=")

        // La invitación de Beto llega con el esquema propio de la app.
        val actividad = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("ejemplo://activar?t=$token"))).setup().get()
        // The confirmation must name the new business and employee, and warn about the session it
        // will close.
        Pantalla(actividad).esperar("Vas a ligar este teléfono a Panadería Sol como Beto Empleado.")
            .esperar("Este teléfono está activado para Ana Previa. Si confirmas, esa sesión se cerrará aquí.")
            .pulsar("Confirmar")
            .esperar("Permisos para checar")
        // Confirming registered a device for Beto on the server.
        assertTrue(beto in dispositivos(d))
    }

    @Test
    fun e2ExplicarYPedirLosPermisos() {
        val d = Escenario.dueno()
        // The phone is activated but the permissions are not yet recorded, so the app opens on the
        // permissions screen.
        activadoAntes(Escenario.invitacion(d, Escenario.empleado(d)))
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pantalla = Pantalla(actividad).esperar("Permisos para checar").pulsar("Permitir")

        // El sistema pregunta y la persona concede.
        val pedido = shadowOf(actividad).lastRequestedPermission
        // Grants the permissions on the shadow application, so later permission checks report them
        // as granted, not just the callback below.
        shadowOf(actividad.application).grantPermissions(*pedido.requestedPermissions)
        // Delivers the system's answer by hand, with every requested permission granted.
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        pantalla.pulsar("Continuar").esperar("Aviso de privacidad")
        // Passing the permissions step stores "1" under PREF_PERMISOS.
        assertEquals("1", nucleo.preferencias.leer(ModeloRaiz.PREF_PERMISOS))
    }

    @Test
    fun e3AceptarElAvisoYPosponerElConsentimientoBiometrico() {
        val d = Escenario.dueno()
        activadoAntes(Escenario.invitacion(d, Escenario.empleado(d)))
        // Storing the same "1" that e2 checks skips the permissions screen, so the app opens on
        // the privacy notice.
        nucleo.preferencias.guardar(ModeloRaiz.PREF_PERMISOS, "1")
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Pantalla(actividad).esperar("Aviso de privacidad").pulsar("He leído y acepto")
            .esperar("Consentimiento para comparar tu cara").pulsar("Ahora no")
            .esperar("Hola, Beto")
        // El servidor guardó la aceptación firmada: solo queda pendiente el consentimiento.
        assertEquals(listOf("consentimiento_biometrico"), runBlocking { nucleo.api.yo() }.documentosPendientes.map { it.tipo })
    }
}
