/*
 * Builds a Ktor client plugin that stamps each request with a monotonic reading. When a response
 * carries X-Server-Time, it passes that header to the configured RelojOficial, along with the
 * current reading and the request's starting reading.
 */
package mx.com.cyvelio.nucleo.api

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.util.AttributeKey
import mx.com.cyvelio.nucleo.reloj.RelojOficial

/** Guarda el instante monotónico previo al envío de la petición. */
internal val INICIO_MONOTONICO = AttributeKey<Long>("cyvelio.inicio_monotonico")

/**
 * Lee la cabecera `X-Server-Time` de cada respuesta y la entrega al [RelojOficial]
 * junto con el tiempo monotónico actual y el de inicio de la llamada.
 *
 * Si la cabecera falta, no hace nada.
 */
val horaServidor: ClientPlugin<ConfigHoraServidor> = createClientPlugin("HoraServidor", ::ConfigHoraServidor) {
    // The reloj is required, so installing the plugin without one fails at once.
    val reloj = pluginConfig.reloj
        ?: throw IllegalArgumentException("Falta el reloj del plugin HoraServidor")

    onRequest { peticion, _ ->
        peticion.attributes.put(INICIO_MONOTONICO, reloj.monotonicoMs())
    }

    onResponse { respuesta ->
        val cabecera = respuesta.headers["X-Server-Time"] ?: return@onResponse
        // This is null when the request was never stamped.
        val inicio = respuesta.call.request.attributes.getOrNull(INICIO_MONOTONICO)
        reloj.registrarHoraServidor(cabecera, reloj.monotonicoMs(), inicio)
    }
}
