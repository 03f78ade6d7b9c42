package mx.com.cyvelio.nucleo

import kotlinx.coroutines.runBlocking
import mx.com.cyvelio.android.AppCyvelio
import mx.com.cyvelio.android.CorredorApp
import mx.com.cyvelio.android.Escenario
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.checadas.SolicitudChecada
import mx.com.cyvelio.nucleo.geo.Ubicacion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Nucleo as AppCyvelio builds it: what the server chains for a check-in is what the phone keeps. */
@RunWith(CorredorApp::class)
class NucleoTest {
    private val nucleo = (RuntimeEnvironment.getApplication() as AppCyvelio).nucleo
    private val enLaSucursal = Ubicacion(19.4326, -99.1332, 10.0)

    @Test
    fun laChecadaRegistradaQuedaIgualEnElTelefonoYLaFueraDeSecuenciaSeDescarta() = runBlocking {
        val d = Escenario.dueno()
        val empleado = Escenario.empleado(d)
        assertEquals(empleado, nucleo.activar(Escenario.invitacion(d, empleado), false, null).empleado.id)

        val entrada = nucleo.checar(SolicitudChecada(TipoChecada.ENTRADA, enLaSucursal, pruebaVidaOk = false))
        val registrada = (entrada as? ResultadoChecar.Registrada ?: error("No se registró: $entrada")).resultado
        val ahora = nucleo.ahoraOficialMs()
        // The server's record, its copy kept on the phone and the answer to the check-in are one and the same.
        val guardada = nucleo.misChecadasGuardadas(ahora - 3_600_000, ahora + 3_600_000)!!.checadas.single()
        val delServidor = nucleo.misChecadas(ahora - 3_600_000, ahora + 3_600_000).single()
        for (c in listOf(guardada, delServidor)) {
            assertEquals(listOf(registrada.id, registrada.seq, registrada.hash, registrada.tipo, registrada.ocurridoEn), listOf(c.id, c.seq, c.hash, c.tipo, c.ocurridoEn))
        }
        assertEquals(64, registrada.hash.length)
        assertTrue(nucleo.cola.todas().isEmpty())

        // Back from lunch without going out: the server refuses it and the queue lets it go.
        val regreso = nucleo.checar(SolicitudChecada(TipoChecada.FIN_COMIDA, enLaSucursal, pruebaVidaOk = false))
        assertEquals("checada_fuera_de_secuencia", (regreso as? ResultadoChecar.Rechazada ?: error("$regreso")).codigo)
        assertTrue(nucleo.cola.todas().isEmpty())
    }
}
