/*
 * Downloads a response body over HTTP, rejects non-success statuses and oversized bodies, and maps
 * each failure to an ErrorNucleo case.
 */
package mx.com.cyvelio.nucleo.api

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import mx.com.cyvelio.nucleo.ErrorNucleo

/**
 * Equals 1,048,576 bytes, the default cap used by descargarFirmada.
 */
const val MAX_BYTES_REFERENCIA = 1 shl 20

const val TIPO_CONSENTIMIENTO_BIOMETRICO = "consentimiento_biometrico"

suspend fun descargarFirmada(http: HttpClient, url: String, maxBytes: Int = MAX_BYTES_REFERENCIA): ByteArray {
    val r = protegido { http.prepareGet(url).execute() }
    if (!r.status.isSuccess()) throw ErrorNucleo.Api(Problema(status = r.status.value, codigo = "descarga_fallida", detail = "No se pudo descargar la foto (${r.status.value})"))
    val b = try { r.readRawBytes() } catch (e: Exception) { throw ErrorNucleo.SinConexion(e) }
    // A body of exactly maxBytes passes, but one more byte throws RespuestaInvalida.
    if (b.size > maxBytes) throw ErrorNucleo.RespuestaInvalida()
    return b
}
