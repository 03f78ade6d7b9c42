package mx.com.cyvelio.android

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import android.hardware.biometrics.BiometricManager

/** P1, P2, P5, P6: the employer's jobs, through the real AppCyvelio and MainActivity against the stand-in. */
@RunWith(CorredorApp::class)
class PatronTest {

    private fun lista(ruta: String, d: Escenario.Dueno) = Escenario.pedir("GET", ruta, acceso = d.acceso).jsonArray

    /** Opens the app on a fresh install and signs [d] in through the access screen. */
    private fun entrar(d: Escenario.Dueno, negocio: String = "Panadería Sol"): Pantalla {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return Pantalla(actividad).esperar("Entra a tu cuenta")
            .escribir("Correo", d.email)
            .escribir("Contraseña", d.password)
            .pulsar("Entrar")
            // Robolectric's phone reports a fingerprint sensor: the offer comes once; not now.
            .esperar("¿Entrar con tu huella?").pulsar("Ahora no")
            .esperar(negocio)
    }

    @Test
    fun p1RegistraElNegocioYLoConfirmaDesdeElCorreo() {
        val control = Robolectric.buildActivity(MainActivity::class.java).setup()
        val p = Pantalla(control.get())
        val correo = Escenario.correo()
        p.pulsar("Registrar un negocio nuevo")
            .escribir("Tu nombre", "Ana Dueña")
            .escribir("Nombre del negocio", "Tortillería Luna")
            .escribir("Correo", correo)
            .escribir("Contraseña nueva", "clave-segura-123")
            .pulsar("Crear mi cuenta")
            .esperar("Revisa tu correo").esperar(correo)
        val enlace = Escenario.ultimoEnlace("confirmar-registro")
        control.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(enlace)))
        // The owner's home: the business's frame, which offers to set up the business first.
        p.pulsar("Crear mi negocio").esperar("Tortillería Luna").esperar("Paso 1 de 2")
        val sesion = Escenario.pedir("POST", "/v1/auth/login", """{"email":"$correo","password":"clave-segura-123"}""")
        assertEquals("Tortillería Luna", Escenario.pedir("GET", "/v1/empresa", acceso = sesion.texto("acceso")).texto("nombre"))
    }

    @Test
    fun p2EntraConCorreoYContrasena() {
        val d = Escenario.dueno("Cocina Norte")
        // A phone without a usable fingerprint sensor.
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication()
            .getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val p = Pantalla(actividad).esperar("Entra a tu cuenta")
        // No fingerprint sensor here: no "Entrar con huella" button; no Google client ID: no Google button.
        assertFalse(p.contiene("Entrar con huella"))
        assertFalse(p.contiene("Continuar con Google"))
        p.escribir("Correo", d.email).escribir("Contraseña", "otra-clave-mala").pulsar("Entrar")
            .esperar("Correo o contraseña incorrectos.")
        // One business: it is chosen without a selector; and without a sensor no fingerprint offer.
        p.escribir("Contraseña", d.password).pulsar("Entrar").esperar("Cocina Norte").esperar("Hoy")
        assertFalse(p.contiene("Elige el negocio"))
        assertFalse(p.contiene("¿Entrar con tu huella?"))
        val app = RuntimeEnvironment.getApplication() as AppCyvelio
        assertEquals(d.empresaId, app.nucleo.patron.activa()?.empresa?.empresaId)
    }

    @Test
    fun p5DaDeBajaAUnEmpleado() {
        val d = Escenario.dueno()
        val beto = Escenario.empleado(d, "Beto Empleado")
        // The list, with what the devices say: no phone of his is active yet.
        val p = entrar(d).pulsar("Empleados").esperar("Beto Empleado").esperar("Sin activar")
        p.pulsar("Beto Empleado").pulsar("Dar de baja").esperar("¿Dar de baja a Beto Empleado?").pulsar("Dar de baja")
        p.esperar("Se dio de baja a Beto Empleado.")
        assertEquals("baja", lista("/v1/empleados", d).first { it.texto("id") == beto }.texto("estado"))
        p.pulsar("Bajas").esperar("Beto Empleado")
    }

    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    fun p5BuscaEmpleadosPorNombre() {
        val d = Escenario.dueno()
        listOf("Beto Empleado", "Berta Ríos", "Carla Luna").forEach { Escenario.empleado(d, it) }
        val p = entrar(d).pulsar("Empleados").esperar("Carla Luna")
        // The name filter ignores case: "be" keeps Beto and Berta.
        p.pulsar("Buscar").escribir("Buscar por nombre", "be").esperar("Berta Ríos")
        assertTrue(p.contiene("Beto Empleado"))
        assertFalse(p.contiene("Carla Luna"))
        // Clearing the field shows all three again; closing it takes the field away.
        p.escribir("Buscar por nombre", "").esperar("Carla Luna")
        assertTrue(p.contiene("Beto Empleado") && p.contiene("Berta Ríos"))
        p.pulsar("Cerrar búsqueda")
        assertFalse(p.contiene("Buscar por nombre"))
    }

    @Test
    fun p6AgregaUnEmpleadoYMuestraSuInvitacion() {
        val d = Escenario.dueno()
        val p = entrar(d).pulsar("Empleados").pulsar("Agregar empleado")
            .escribir("Nombre completo", "Flor Nueva")
            .escribir("Celular (opcional)", "5512345678")
            .pulsar("Agregar y mostrar su QR")
        // The reference photo comes from the gallery; with none here, the owner skips it.
        p.esperar("Foto de referencia de Flor Nueva").esperar("Elegir foto").pulsar("Omitir por ahora")
        p.esperar("Invitación de Flor Nueva").esperar("Código QR de la invitación de Flor Nueva")
        val empleado = lista("/v1/empleados", d).single()
        assertEquals("Flor Nueva", empleado.texto("nombre"))
        assertEquals(lista("/v1/sucursales", d).single().texto("id"), empleado.texto("sucursal_id"))
        p.pulsar("Copiar enlace").esperar("Enlace copiado.")
        val copiado = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip!!.getItemAt(0).text.toString()
        assertEquals(Escenario.ultimoEnlace("activar"), copiado)
        assertTrue(copiado.contains("inv_"))
    }
}
