/*
 * Checks the bytes that signatures cover. JsonCanonico.bytes must follow JCS canonical JSON.
 * PayloadFirma.bytesFirma and bytesFirmaConfirmacion write snake_case keys in sorted order. A
 * signature from FirmadorAndroidKeystore verifies with SHA256withECDSA over exactly those bytes.
 * The body round trip checks that aCuerpo followed by payloadFirma, given the same employee id,
 * rebuilds identical bytes.
 */
package mx.com.cyvelio.nucleo.cadena

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import mx.com.cyvelio.android.CorredorApp
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.cripto.FirmadorAndroidKeystore
import mx.com.cyvelio.nucleo.cripto.aBase64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** The bytes every device signature covers, and the device's signature over them (Keystore stand-in, as the app installs it). */
@RunWith(CorredorApp::class)
class FirmaTest {
    /**
     * Most optional fields are null here, so the canonical form must write them as null rather
     * than drop them.
     */
    private val payload = PayloadFirma(
        idCliente = "c-1", empleadoId = "e-1", tipo = TipoChecada.ENTRADA,
        horaDispositivo = "2025-03-03T15:00:00.000Z", relojMonotonicoMs = 1234, idArranque = "a-1",
        horaServidorSync = null, monotonicoSyncMs = null, idArranqueSync = null,
        latMicro = 19432608, lngMicro = -99133209, precisionM = 12, wifiBssid = null, qrToken = null,
        fotoSha256 = null, pruebaVidaOk = true, ubicacionSimulada = false,
    )

    @Test
    fun losBytesCanonicosSonLosDeJcs() {
        val e = buildJsonObject {
            // The keys test sorting by UTF-16 code units. "\r" (U+000D) comes before "1", and ö
            // (U+00F6) comes before € (U+20AC). The emoji's leading surrogate U+D83D sorts before
            // U+FB33 even though its code point is higher.
            put("\u20ac", 1); put("\r", 2); put("\ufb33", 3); put("1", 4); put("\ud83d\ude00", 5); put("\u00f6", 6)
            put("n", buildJsonArray {
                // Numbers use the ECMAScript format: 1.0 gives 1, -0.0 gives 0, and 1e21 gives
                // 1e+21, while 1e20 is written out in full. 0.000001 stays decimal, while 1e-7
                // switches to exponent form.
                add(JsonPrimitive(1.0)); add(JsonPrimitive(2.5)); add(JsonPrimitive(-0.0)); add(JsonPrimitive(1e21))
                add(JsonPrimitive(1e20)); add(JsonPrimitive(0.000001)); add(JsonPrimitive(1e-7)); add(JsonPrimitive(true)); add(JsonNull)
            })
            put("s", "é\"\\/\n\t\u0001")
        }
        assertEquals(
            "{\"\\r\":2,\"1\":4,\"n\":[1,2.5,0,1e+21,100000000000000000000,0.000001,1e-7,true,null]," +
                "\"s\":\"é\\\"\\\\/\\n\\t\\u0001\",\"\u00f6\":6,\"\u20ac\":1,\"\ud83d\ude00\":5,\"\ufb33\":3}",
            JsonCanonico.bytes(e).decodeToString(),
        )
        // Every field of the check-in goes in, the empty ones as null, keys in order.
        assertEquals(
            "{\"empleado_id\":\"e-1\",\"foto_sha256\":null,\"hora_dispositivo\":\"2025-03-03T15:00:00.000Z\"," +
                "\"hora_servidor_sync\":null,\"id_arranque\":\"a-1\",\"id_arranque_sync\":null,\"id_cliente\":\"c-1\"," +
                "\"lat_micro\":19432608,\"lng_micro\":-99133209,\"monotonico_sync_ms\":null,\"precision_m\":12," +
                "\"prueba_vida_ok\":true,\"qr_token\":null,\"reloj_monotonico_ms\":1234,\"tipo\":\"entrada\"," +
                "\"ubicacion_simulada\":false,\"wifi_bssid\":null}",
            payload.bytesFirma().decodeToString(),
        )
        // The weekly confirmation signs just three keys, also in sorted order.
        assertEquals(
            "{\"empleado_id\":\"e-1\",\"hash_semana\":\"abc\",\"semana_inicio\":\"2025-03-03\"}",
            bytesFirmaConfirmacion("e-1", "2025-03-03", "abc").decodeToString(),
        )
    }

    @Test
    fun laFirmaSeVerificaConLaLlavePublicaYUnCampoCambiadoNo() = runBlocking {
        val firmador = FirmadorAndroidKeystore("prueba.firma")
        // The public key comes from the SPKI bytes the signer exposes, decoded as an X.509 encoded
        // key spec.
        val llave = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(firmador.llavePublicaSpki()))
        val firma = firmador.firmar(payload.bytesFirma())
        fun verifica(bytes: ByteArray) =
            Signature.getInstance("SHA256withECDSA").run { initVerify(llave); update(bytes); verify(firma) }

        assertTrue(verifica(payload.bytesFirma()))
        // What the server rebuilds from the body sent is what was signed.
        val cuerpo = payload.aCuerpo(firma.aBase64())
        assertArrayEquals(payload.bytesFirma(), cuerpo.payloadFirma("e-1").bytesFirma())
        assertFalse(verifica(payload.copy(tipo = TipoChecada.SALIDA).bytesFirma()))
        assertFalse(verifica(payload.copy(latMicro = 19432609).bytesFirma()))
        // An empty qrToken is written as "" instead of null, so it changes the bytes and
        // verification fails.
        assertFalse(verifica(payload.copy(qrToken = "").bytesFirma()))
        assertFalse(verifica(cuerpo.payloadFirma("e-2").bytesFirma()))
    }
}
