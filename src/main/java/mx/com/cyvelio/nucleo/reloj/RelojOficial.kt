/*
 * Estimates server time from one anchor: the server timestamp paired with the monotonic reading at
 * receipt and the boot id. registrarHoraServidor normalizes the anchor and stores it both in a
 * StateFlow and in preferences, and construction decodes the stored anchor back. horaEstimadaMs
 * adds the monotonic time elapsed since the anchor, and desfaseMs and horaInconsistente compare
 * that estimate with the wall clock. An anchor from another boot is kept but gives no estimate
 * until a new sync replaces it.
 */
package mx.com.cyvelio.nucleo.reloj

import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import mx.com.cyvelio.nucleo.almacen.AlmacenPreferencias
import mx.com.cyvelio.nucleo.api.jsonNucleo

/**
 * Reloj del dispositivo: compone la lectura monotónica con el último punto de
 * sincronización para calcular la hora estimada del servidor.
 *
 * Un punto de sincronización inválido en persistencia se ignora en silencio:
 * la única consecuencia es quedarse sin sync hasta el siguiente.
 *
 * @property plataforma lecturas crudas del reloj de la plataforma.
 * @property preferencias almacén que persiste el [PuntoSync].
 */
public class RelojOficial(
    private val plataforma: RelojPlataforma,
    private val preferencias: AlmacenPreferencias,
) {
    /**
     * cargar runs during construction and reads preferences once; preferencias is a constructor
     * property, so it is already assigned at this point.
     */
    private val _punto = MutableStateFlow(cargar())

    /** El último [PuntoSync] vigente (`null` si nunca se sincronizó). */
    public val punto: StateFlow<PuntoSync?> = _punto.asStateFlow()

    /** Lectura monotónica en milisegundos desde el arranque. */
    public fun monotonicoMs(): Long = plataforma.monotonicoMs()

    /** Reloj de pared del dispositivo (epoch-ms). */
    public fun ahoraEpochMs(): Long = plataforma.ahoraEpochMs()

    /**
     * Registra la hora recibida del servidor.
     *
     * @param horaServidor hora del servidor en ISO-8601 UTC con `Z`.
     * @param recepcionMs lectura monotónica al RECIBIR la respuesta.
     * @param envioMs lectura monotónica al ENVIAR la petición; si el tramo de ida y
     *   vuelta [recepcionMs]-[envioMs] supera [IDA_Y_VUELTA_MAXIMA_MS], el nuevo
     *   punto se DESCARTA cuando ya hay uno del mismo arranque.
     * @return `true` si se adoptó el nuevo punto; `false` si se ignoró en silencio
     *   (formato inválido o descarte por latencia).
     */
    public fun registrarHoraServidor(horaServidor: String, recepcionMs: Long, envioMs: Long? = null): Boolean {
        // Parsing and then reformatting stores every anchor in one form with milliseconds, so
        // later parses of horaServidorSync see a consistent format.
        val epochServidor = IsoUtc.parsear(horaServidor) ?: return false // ancla inválido: ignorar en silencio
        val arranqueAhora = plataforma.idArranque()
        val nuevo = PuntoSync(
            horaServidorSync = IsoUtc.formatear(epochServidor),
            monotonicoSyncMs = recepcionMs,
            idArranque = arranqueAhora,
        )
        // Without envioMs the round trip is unknown and never counts as high latency. For example,
        // a request sent at 5_000 and received at 40_000 takes 35_000, which is above 30_000.
        val latenciaAlta = envioMs != null && (recepcionMs - envioMs) > IDA_Y_VUELTA_MAXIMA_MS
        var adoptado = false
        // update may rerun the lambda under contention, so adoptado is recomputed from the latest
        // value on each run. A slow response is rejected only when an anchor from the same boot
        // already exists; with no anchor, or one from an earlier boot, even a slow reading is
        // adopted.
        _punto.update { actual ->
            adoptado = !(latenciaAlta && actual != null && actual.idArranque == arranqueAhora)
            if (adoptado) nuevo else actual
        }
        // Only adopted anchors are written, after the in-memory update, so a rejected point never
        // reaches storage.
        if (adoptado) {
            preferencias.guardar(CLAVE, jsonNucleo.encodeToString(PuntoSync.serializer(), nuevo))
        }
        return adoptado
    }

    /**
     * Lectura actual del reloj: hora de pared, monotónico, id de arranque y
     * último punto de sincronización.
     */
    public fun lectura(): LecturaReloj = LecturaReloj(
        relojMonotonicoMs = monotonicoMs(),
        horaDispositivo = IsoUtc.formatear(ahoraEpochMs()),
        idArranque = plataforma.idArranque(),
        sync = _punto.value,
    )

    /**
     * Hora estimada del servidor en epoch-ms: ancla + transcurrido monotónico,
     * segura ante cambios manuales del reloj del dispositivo.
     * `null` si no hay ancla válida o es de otro arranque (el transcurrido entre
     * reboots es indefinido).
     */
    public fun horaEstimadaMs(): Long? {
        val punto = _punto.value ?: return null
        // Monotonic readings restart at boot, so the difference from an anchor taken in another
        // boot would have no meaning.
        if (punto.idArranque != plataforma.idArranque()) return null
        val epochSync = IsoUtc.parsear(punto.horaServidorSync) ?: return null
        // Example: an anchor at 12:00:00.000Z with monotonic 10_000 and a monotonic reading now of
        // 70_000 gives the anchor plus 60_000 ms. If the wall clock reads 150_000 ms past that
        // estimate, desfaseMs is +150_000 and horaInconsistente is true, because that exceeds
        // TOLERANCIA_MS.
        return epochSync + (plataforma.monotonicoMs() - punto.monotonicoSyncMs)
    }

    /**
     * Desfase del reloj del dispositivo contra la hora estimada del servidor, en
     * ms: positivo si el dispositivo corre ADELANTADO, negativo si
     * ATRASADO. `null` sin hora estimada.
     */
    public fun desfaseMs(): Long? = horaEstimadaMs()?.let { estimada -> plataforma.ahoraEpochMs() - estimada }

    /** `true` si el desfase supera la tolerancia ([TOLERANCIA_MS]). */
    public fun horaInconsistente(): Boolean = desfaseMs()?.let { abs(it) > TOLERANCIA_MS } == true

    private fun cargar(): PuntoSync? {
        // A missing key means no sync has been stored yet.
        val crudo = preferencias.leer(CLAVE) ?: return null
        // Any decoding failure, such as malformed JSON or missing fields, yields null, so
        // construction does not fail on corrupt storage; the next adopted sync overwrites the key.
        return try {
            jsonNucleo.decodeFromString(PuntoSync.serializer(), crudo) // ancla válida
        } catch (e: Throwable) {
            // Ancla inválido: se ignora en silencio.
            null
        }
    }

    public companion object {
        /**
         * cargar and registrarHoraServidor both use this key; changing it leaves any previously
         * stored anchor unread.
         */
        private const val CLAVE = "reloj.punto_sync"

        // Tolerancia de desfase: 2 minutos sobre la hora estimada del servidor.
        public const val TOLERANCIA_MS: Long = 120_000L

        // Tramo de ida y vuelta máximo para adoptar un nuevo punto:
        // arriba, un punto del mismo arranque NO se reemplaza.
        public const val IDA_Y_VUELTA_MAXIMA_MS: Long = 30_000L
    }
}
