/*
 * Helpers that turn Ktor responses into core results or ErrorNucleo values: protegido maps
 * transport failures to SinConexion, leerJson decodes a successful body with jsonNucleo, and
 * problemaDe builds a Problema from an error response. Cancellation always passes through
 * untouched.
 */
package mx.com.cyvelio.nucleo.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import mx.com.cyvelio.nucleo.ErrorNucleo

/**
 * Ejecuta una petición envolviendo las fallas de red en [ErrorNucleo.SinConexion].
 * Las cancelaciones y los [ErrorNucleo] se propagan tal cual.
 */
internal suspend inline fun protegido(crossinline bloque: suspend () -> HttpResponse): HttpResponse =
    try {
        bloque()
    } catch (e: CancellationException) {
        // Rethrown first so coroutine cancellation is not reported as a lost connection.
        throw e
    } catch (e: ErrorNucleo) {
        // An ErrorNucleo raised inside bloque keeps its type instead of being wrapped as
        // SinConexion.
        throw e
    } catch (e: Exception) {
        throw ErrorNucleo.SinConexion(e)
    }

/**
 * Decodifica el cuerpo como [T] con el serializador explícito y el JSON del núcleo. Una falla al leer
 * el cuerpo se reporta como sin conexión; un cuerpo que no se puede decodificar, como respuesta inválida.
 */
internal suspend fun <T : Any> HttpResponse.leerJson(serializador: KSerializer<T>): T {
    val texto = try {
        bodyAsText()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw ErrorNucleo.SinConexion(e)
    }
    return try {
        jsonNucleo.decodeFromString(serializador, texto)
    } catch (e: Exception) {
        throw ErrorNucleo.RespuestaInvalida(e)
    }
}

/** Interpreta la respuesta no-2xx como [Problema]; el código HTTP se toma de [HttpResponse.status]. */
internal suspend fun HttpResponse.problemaDe(): Problema {
    // A failed read yields an empty body, so decoding fails and a 503, for example, falls back to
    // codigo http_503 with mensaje Error 503 del servidor.
    val cuerpo = try {
        bodyAsText()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ""
    }
    val p = runCatching { jsonNucleo.decodeFromString(Problema.serializer(), cuerpo) }.getOrNull()
    // Conserva el cuerpo crudo como extras. Un cuerpo vacío o no JSON da null.
    val extras = runCatching { jsonNucleo.parseToJsonElement(cuerpo) as? JsonObject }.getOrNull()
    val status = status.value
    // Fields sent by the server are kept, but status always comes from the actual HTTP status.
    return (p?.copy(status = status, cuerpo = extras)
        ?: Problema(status = status, codigo = "http_$status", detail = "Error $status del servidor"))
        .also { avisarSiDesactualizada(this, it) }
}
