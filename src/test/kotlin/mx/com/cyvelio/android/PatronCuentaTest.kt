/*
 * Covers four owner features through MainActivity: the org chart, reviewing an alert for a
 * check-in away from the branch, the weekly report drilling into one employee's attendance, and
 * adding the owner as an employee before signing out. Each test signs the owner in through the UI
 * with entrar. Data the screens need comes straight through the app's Nucleo, with an employee on
 * this same phone activated and checking in. Pantalla then drives the screens, and the server's
 * JSON is decoded with the core's own models to confirm the outcome. A @Before step turns the
 * biometric sensor off, so sign-in never offers a fingerprint.
 */
package mx.com.cyvelio.android

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.checadas.SolicitudChecada
import mx.com.cyvelio.nucleo.geo.Ubicacion
import mx.com.cyvelio.nucleo.patron.Dispositivo
import mx.com.cyvelio.nucleo.patron.DisponibilidadHuella
import mx.com.cyvelio.nucleo.patron.Empleado
import mx.com.cyvelio.nucleo.patron.EstadoSesionPatron
import mx.com.cyvelio.nucleo.patron.RespuestaAlertas
import mx.com.cyvelio.nucleo.patron.RespuestaAsistencia
import mx.com.cyvelio.nucleo.patron.RespuestaOrganigrama
import mx.com.cyvelio.nucleo.patron.RespuestaSemanas
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** P9–P12: the owner's org chart, alerts, report and account, through MainActivity against the stand-in. */
@RunWith(CorredorApp::class)
class PatronCuentaTest {
    private val nucleo get() = (RuntimeEnvironment.getApplication() as AppCyvelio).nucleo
    /**
     * Ignores unknown keys, so server fields absent from the core's models do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Sends the request with d's owner access and decodes the JSON reply with the given
     * serializer.
     */
    private fun <T> leer(s: KSerializer<T>, metodo: String, ruta: String, d: Escenario.Dueno) =
        json.decodeFromJsonElement(s, Escenario.pedir(metodo, ruta, acceso = d.acceso))

    /** This phone has no fingerprint sensor. */
    @Before
    fun sinSensorDeHuella() {
        val biometria = RuntimeEnvironment.getApplication().getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        // Reports that biometrics cannot authenticate, so no fingerprint option is offered.
        Shadow.extract<ShadowBiometricManager>(biometria).setCanAuthenticate(false)
    }

    @Test
    fun p9ElOrganigramaMuestraAlDuenoYASuEquipo() {
        val d = Escenario.dueno()
        Escenario.empleado(d, "Beto Empleado")
        val p = entrar(d)
        p.pulsar("Empleados").pulsar("Organigrama")
        // The owner made by Escenario.dueno() is expected as "Ana Dueña", shown under the owner
        // label, with the employee listed too.
        p.esperar("Dueño: Ana Dueña").esperar("Beto Empleado")

        val org = leer(RespuestaOrganigrama.serializer(), "GET", "/v1/organigrama", d)
        // Owners sit at the chart's root, and employees are in the node list.
        assertEquals(listOf("Ana Dueña"), org.raiz.duenos.map { it.nombre })
        assertEquals(listOf("Beto Empleado"), org.nodos.map { it.nombre })
    }

    @Test
    fun p10ElDuenoRevisaLaAlertaDeUnaChecadaFueraDeLaSucursal() {
        val d = Escenario.dueno()
        // Signs in before the check-in, so the alert only appears once the Alerts screen loads it.
        val p = entrar(d)
        checaElEmpleadoDeEsteTelefono(d)

        p.pulsar("Alertas").esperar("Fuera de la sucursal o sin ubicación")
        // Accepting demands a note before the review can be saved.
        p.pulsar("Beto Empleado").pulsar("Aceptar").escribir("Nota (obligatoria)", "Visita a un proveedor").pulsar("Guardar revisión")
        p.esperar("No hay alertas por revisar.")

        // Exactly one alert must now be in the reviewed state, carrying the decision and note
        // entered above.
        val revisada = leer(RespuestaAlertas.serializer(), "GET", "/v1/alertas?estado=revisada", d).alertas.single()
        assertEquals("Beto Empleado", revisada.empleado.nombre)
        assertEquals("aceptar", revisada.revision?.decision)
        assertEquals("Visita a un proveedor", revisada.revision?.nota)
    }

    @Test
    fun p11ElReporteDeLaSemanaLlevaALaAsistenciaDelEmpleado() {
        val d = Escenario.dueno()
        val p = entrar(d)
        val empleadoId = checaElEmpleadoDeEsteTelefono(d)

        p.pulsar("Reporte").esperar("Trabajadas")
        // The check-in belongs to this week, so the previous week must show no employees.
        p.pulsar("Semana anterior").desplazarHasta("Sin empleados en esta semana.")
        p.pulsar("Semana siguiente")
        p.desplazarHasta("Beto Empleado").pulsar("Beto Empleado")
        // "(en jornada)" marks a shift that has an entry and no exit yet.
        p.desplazarHasta("(en jornada)")

        val hoy = LocalDate.now(ZoneId.of("America/Mexico_City"))
        // with(DayOfWeek.MONDAY) moves within the same Monday-to-Sunday week, so a Sunday maps to
        // the Monday six days earlier; the week must hold only this employee.
        val semana = leer(RespuestaSemanas.serializer(), "GET", "/v1/semanas?semana_inicio=" + hoy.with(DayOfWeek.MONDAY), d).empleados.single()
        assertEquals(empleadoId, semana.empleado.id)
        // With desde and hasta both today, the reply holds a single day.
        val dia = leer(RespuestaAsistencia.serializer(), "GET", "/v1/empleados/$empleadoId/asistencia?desde=$hoy&hasta=$hoy", d).dias.single()
        assertTrue(dia.jornadaAbierta && dia.primeraEntrada != null)
    }

    @Test
    fun p12ElDuenoSeAgregaComoEmpleadoYCierraSuSesion() {
        val d = Escenario.dueno()
        val p = entrar(d)
        p.pulsar("Cuenta").esperar("Mi cuenta")
        // No fingerprint sensor here: the account offers no fingerprint switch.
        assertEquals(DisponibilidadHuella.NO_DISPONIBLE, nucleo.patron.huella.disponibilidad())
        assertFalse(p.contiene("Entrar con huella"))

        p.pulsar("Agregarme como empleado").escribir("Tu nombre completo", "Ana Dueña")
        p.pulsar("Agregarme y activar este teléfono")
        p.esperar("Listo: este teléfono ya está activado con tu registro de empleado.")
        // The owner's employee record is the business's only employee.
        val yo = leer(ListSerializer(Empleado.serializer()), "GET", "/v1/empleados", d).single()
        assertEquals("Ana Dueña", yo.nombre)
        // The phone just activated is the only device, tied to that record.
        assertEquals(listOf(yo.id), leer(ListSerializer(Dispositivo.serializer()), "GET", "/v1/dispositivos", d).map { it.empleadoId })

        // The refresh token is saved before signing out, to show afterwards that the server
        // revoked it.
        val refresh = nucleo.patron.sesion.refreshActual()!!
        // "Ahora no" dismisses the prompt that follows activation, then sign-out starts.
        p.pulsar("Ahora no").pulsar("Cerrar sesión de patrón")
        p.pulsar("Cerrar sesión")
        // The phone stays with the owner's own employee profile.
        p.esperar("Permisos para checar")
        assertEquals(EstadoSesionPatron.SinSesion, nucleo.patron.estado.value)
        // Refreshing with the old token must be refused with a 401.
        val r = runCatching { Escenario.pedir("POST", "/v1/auth/refresh", """{"refresh_token":"$refresh"}""") }
        assertTrue(r.exceptionOrNull()?.message.orEmpty().contains("401"))
    }

    /** Welcome stage → sign in with e-mail and password → the owner's Today. */
    private fun entrar(d: Escenario.Dueno): Pantalla {
        val p = Pantalla(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        p.escribir("Correo", d.email).escribir("Contraseña", d.password).pulsar("Entrar")
        // The Reporte tab marks the owner's home as loaded.
        return p.esperar("Reporte")
    }

    /**
     * This phone's employee profile (one phone, two profiles): activated with an invitation of [d]'s
     * business, it checks in away from the branch through the app's Nucleo. Returns the employee's id.
     */
    private fun checaElEmpleadoDeEsteTelefono(d: Escenario.Dueno): String {
        val id = Escenario.empleado(d, "Beto Empleado")
        val r = runBlocking {
            nucleo.activar(Escenario.invitacion(d, id), false, null)
            // The entry is sent with liveness not confirmed, at coordinates these tests treat as
            // outside the branch's geofence, which raises the alert that p10 reviews.
            nucleo.checar(SolicitudChecada(TipoChecada.ENTRADA, Ubicacion(19.50, -99.20, 10.0), pruebaVidaOk = false))
        }
        // Puts the actual result in the failure message when the check-in is not registered.
        assertTrue("$r", r is ResultadoChecar.Registrada)
        return id
    }
}
