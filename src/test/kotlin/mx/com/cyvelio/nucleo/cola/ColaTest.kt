/*
 * Exercises ColaChecadas over an SQLite file built from BaseLocal.Schema, with row content
 * encrypted by CifradorAndroidKeystore. Rows are queued, listed for sending per employee and time,
 * rescheduled, rejected, retried and discarded. filas reads the same table without the cipher, so
 * the tests can inspect estado and error_codigo and overwrite contenido.
 */
package mx.com.cyvelio.nucleo.cola

import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mx.com.cyvelio.android.CorredorApp
import mx.com.cyvelio.nucleo.api.ChecadaCuerpo
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.cripto.CifradorAndroidKeystore
import mx.com.cyvelio.nucleo.db.BaseLocal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The check-in queue on the real SQLite driver and the Keystore cipher, built as the app builds them. */
@RunWith(CorredorApp::class)
class ColaTest {
    private val driver = AndroidSqliteDriver(BaseLocal.Schema, RuntimeEnvironment.getApplication(), "cola-prueba.db")
    private val cola = ColaChecadas(driver, CifradorAndroidKeystore("cyvelio.cola"))
    private val filas = BaseLocal(driver).colaQueries

    private fun checada(id: String, empleado: String = "e-1") = ChecadaGuardada(
        empleado,
        ChecadaCuerpo(
            idCliente = id, tipo = TipoChecada.ENTRADA, horaDispositivo = "2025-03-03T15:00:00.000Z",
            relojMonotonicoMs = 1, idArranque = "a", horaServidorSync = null, monotonicoSyncMs = null,
            idArranqueSync = null, latMicro = null, lngMicro = null, precisionM = null, wifiBssid = null,
            qrToken = null, fotoSha256 = null, pruebaVidaOk = false, ubicacionSimulada = false, firma = "firma-$id",
        ),
    )

    /**
     * Lists at most 10 due rows for e-1, keeping only their client ids; the assertions show them
     * in creadaMs order.
     */
    private fun porEnviar(ahora: Long) = cola.porEnviar("e-1", ahora, 10).map { it.idCliente }

    @Test
    fun encoladaReprogramadaRechazadaReintentadaYDescartada() {
        cola.encolar(checada("c1"), creadaMs = 1_000)
        cola.encolar(checada("c2"), creadaMs = 2_000)
        // c3 belongs to e-2, so it never appears in e-1's lists or counts, yet it outlasts every
        // other row.
        cola.encolar(checada("c3", empleado = "e-2"), creadaMs = 3_000)
        assertEquals(listOf("c1", "c2"), porEnviar(5_000))
        assertEquals(checada("c1"), cola.porId("c1")!!.checada)
        assertEquals(2L, cola.pendientesDe("e-1"))

        // A failed send waits until its next attempt.
        cola.programarReintento("c1", 60_000, ErrorCola(null, "sin_conexion", "x"))
        assertEquals(listOf("c2"), porEnviar(5_000))
        assertEquals(listOf("c1", "c2"), porEnviar(60_000))
        cola.porId("c1")!!.let { assertEquals(1, it.intentos); assertEquals(60_000L, it.proximoIntentoMs) }

        // Rejected by the server: kept with its reason, no longer sent, until retried.
        cola.marcarRechazada("c2", ErrorCola(422, "firma_invalida", "La firma no es válida."))
        cola.porId("c2")!!.let {
            assertEquals(EstadoCola.RECHAZADA, it.estado)
            assertEquals(ErrorCola(422, "firma_invalida", "La firma no es válida."), it.error)
        }
        assertEquals(listOf("c1"), porEnviar(60_000))
        assertEquals(1L, cola.pendientesDe("e-1"))
        cola.reintentarRechazada("c2")
        cola.porId("c2")!!.let { assertEquals(EstadoCola.PENDIENTE, it.estado); assertNull(it.error); assertEquals(0, it.intentos) }

        // Only a rejected one can be discarded; a sent one leaves the queue.
        assertNull(cola.descartarRechazada("c2"))
        cola.marcarRechazada("c2", ErrorCola(409, "empleado_baja", null))
        cola.descartarRechazada("c2")
        cola.eliminar("c1")
        assertEquals(listOf("c3"), cola.todas().map { it.idCliente })
    }

    @Test
    fun unaFilaAlteradaOAjenaQuedaComoIlegibleYNoSeEnvia() {
        cola.encolar(checada("c1"), creadaMs = 1_000)
        cola.encolar(checada("c2"), creadaMs = 2_000)
        cola.encolar(checada("c3"), creadaMs = 3_000)
        val contenido = { id: String -> filas.porId(id).executeAsOne().contenido }
        // Writes contenido directly, skipping the cipher; the bind indices start at 0.
        fun poner(id: String, bytes: ByteArray) = driver.execute(null, "UPDATE checada_cola SET contenido = ? WHERE id_cliente = ?", 2) {
            bindBytes(0, bytes); bindString(1, id)
        }
        // Adding 1 to the last byte of c1's stored ciphertext corrupts it.
        poner("c1", contenido("c1").also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        // A valid ciphertext moved from c3 into another row is still refused.
        poner("c2", contenido("c3"))

        // Only c3 can be sent. Both altered rows come out of observarIlegibles and are stored as
        // RECHAZADA with CODIGO_ILEGIBLE. porId hides them, and the pending count is 1.
        assertEquals(listOf("c3"), porEnviar(5_000))
        assertEquals(listOf("c1", "c2"), runBlocking { cola.observarIlegibles(Dispatchers.IO).first() }.map { it.idCliente })
        assertEquals(EstadoCola.RECHAZADA.clave, filas.porId("c1").executeAsOne().estado)
        assertEquals(ColaChecadas.CODIGO_ILEGIBLE, filas.porId("c2").executeAsOne().error_codigo)
        assertNull(cola.porId("c1"))
        assertEquals(1L, cola.pendientesDe("e-1"))
    }
}
