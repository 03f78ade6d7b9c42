/*
 * Keeps a bounded, oldest-first queue of face rejections as one JSON list under a single key, and
 * drains it in batches through a caller-supplied sender. Each read-modify-write runs under one
 * mutex. enviar takes a snapshot of the queue, then removes only the ids each batch confirmed, so
 * items added in the meantime stay queued.
 */
package mx.com.cyvelio.nucleo.rostro

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer

import mx.com.cyvelio.nucleo.almacen.AlmacenSeguro
import mx.com.cyvelio.nucleo.almacen.leerOpcional
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.api.RechazoRostro

/**
 * Cola local FIFO de [RechazoRostro] acumulados en el dispositivo, guardada en
 * [AlmacenSeguro] y enviada al servidor por lotes.
 */
class ColaRechazosRostro(
    private val almacen: AlmacenSeguro,
    private val clave: String,
) {
    private val serializador = ListSerializer(RechazoRostro.serializer())
    private val candado = Mutex()

    /**
     * A missing key and undecodable JSON both give an empty list, so corrupt data is dropped on
     * the next write.
     */
    private fun leer(): List<RechazoRostro> =
        almacen.leerOpcional(clave)?.let { runCatching { jsonNucleo.decodeFromString(serializador, it) }.getOrNull() }
            ?: emptyList()

    private fun escribir(lista: List<RechazoRostro>) {
        // An empty list stores null rather than an empty JSON array, and storage errors are
        // swallowed.
        runCatching { almacen.guardar(clave, if (lista.isEmpty()) null else jsonNucleo.encodeToString(serializador, lista)) }
    }

    suspend fun pendientes(): List<RechazoRostro> = candado.withLock { leer() }

    /** Agrega al final; conserva solo los últimos [MAXIMO]. */
    suspend fun agregar(r: RechazoRostro) = candado.withLock {
        // With 200 already queued, adding one keeps the newest 200 and drops the oldest.
        escribir((leer() + r).takeLast(MAXIMO))
    }

    /** Descarta del almacén los ya confirmados por el backend (por su id). */
    suspend fun quitar(ids: Set<String>) = candado.withLock {
        escribir(leer().filterNot { it.idCliente in ids })
    }

    suspend fun borrar() = candado.withLock { escribir(emptyList()) }

    /**
     * Envía los pendientes por lotes acotados ([LOTE]) y quita de la cola SOLO
     * lo que el backend confirmó en cada lote. Devuelve cuántos confirmó.
     */
    suspend fun enviar(
        filtro: (RechazoRostro) -> Boolean = { true },
        enviarLote: suspend (List<RechazoRostro>) -> List<String>,
    ): Int {
        val porEnviar = pendientes().filter(filtro)
        var enviado = 0
        // For example, 120 pending items go out as batches of 50, 50 and 20.
        for (lote in porEnviar.chunked(LOTE)) {
            val confirmados = try {
                enviarLote(lote).toSet()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                break // red caída: deja el resto
            }
            quitar(confirmados)
            enviado += confirmados.size
        }
        return enviado
    }

    companion object {
        const val LOTE = 50
        const val MAXIMO = 200
    }
}
