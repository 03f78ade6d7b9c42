/*
 * Produces a boot identifier that stays the same across app restarts within one device uptime and
 * changes after a reboot. The first call in a process measures uptime and derives the boot start
 * on the wall clock. It compares both with a JSON record in preferences, then reuses the stored ID
 * or creates one. It writes the record back and caches the result for the rest of the process.
 */
package mx.com.cyvelio.nucleo.reloj

import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import mx.com.cyvelio.nucleo.almacen.AlmacenPreferencias
import mx.com.cyvelio.nucleo.api.jsonNucleo

/**
 * La identidad de "arranque del dispositivo" sintetizada por el móvil cuando
 * el sistema no la ofrece.
 *
 * El par (**tiempo-desde-arranque**, **hora de pared**) se mide en cada
 * llamada:
 *
 *  - el **tiempo-desde-arranque** (monotónico) solo avanza mientras vive el
 *    equipo y **salta hacia atrás** en un reinicio;
 *  - la **hora de pared** menos el monotónico estima el instante de inicio del
 *    arranque; si se desplaza demasiado, se trata como arranque nuevo.
 *
 * Mientras ambos casan con lo guardado se **reutiliza** la identidad; si no,
 * se persiste un identificador fresco.
 *
 * @param paredMs hora de **pared** en milisegundos.
 */
class DetectorArranque(
    private val preferencias: AlmacenPreferencias,
    /** Tiempo-desde-arranque en milisegundos. */
    private val monotonicoMs: () -> Long,
    /** Hora de pared en milisegundos. */
    private val paredMs: () -> Long,
) {
    // Memo por proceso: evita releer las preferencias en cada llamada.
    private var enProceso: String? = null

    /** El identificador de arranque **vigente** (reutilizado o fresco). */
    @OptIn(ExperimentalUuidApi::class)
    fun idArranque(): String {
        // Once cached, later calls neither measure nor write, so a reboot can only be detected by
        // a new process.
        enProceso?.let { return it }
        val mono = monotonicoMs()
        // La posición del inicio del arranque en el eje de hora de pared.
        val inicioMs = paredMs() - mono
        // A missing key and undecodable JSON both give null, which forces a fresh identifier.
        val previo = preferencias.leer(CLAVE)?.runCatching {
            jsonNucleo.decodeFromString(Guardado.serializer(), this)
        }?.getOrNull()
        // Misma vida del equipo: el monotónico no retrocedió y la posición del
        // inicio casa con la guardada dentro de la tolerancia.
        val reutilizar = previo != null &&
            mono >= previo.ultimoMonoMs &&
            abs(inicioMs - previo.inicioMs) < TOLERANCIA_INICIO_MS
        // Example: the saved record has inicioMs 1,000,000 and ultimoMonoMs 50,000. Measuring mono
        // 80,000 at wall time 1,079,000 gives inicioMs 999,000, which is within 600,000 of the
        // saved value, so the ID is reused. A mono of 20,000 after a reboot fails the first check.
        val id = if (reutilizar) previo.id else "r-${Uuid.random()}"
        // Al reutilizar se conserva la posición guardada, no la recién medida.
        preferencias.guardar(
            CLAVE,
            jsonNucleo.encodeToString(
                Guardado.serializer(),
                Guardado(id, if (reutilizar) previo.inicioMs else inicioMs, mono),
            ),
        )
        enProceso = id
        return id
    }

    /**
     * Stored under CLAVE; ultimoMonoMs is overwritten on every measuring call, so the next process
     * compares against the latest uptime seen.
     */
    @Serializable
    private data class Guardado(
        val id: String,
        /** Posición estimada del inicio del arranque en el eje de hora de pared. */
        val inicioMs: Long,
        /** Último avance monotónico visto (detecta el salto hacia atrás). */
        val ultimoMonoMs: Long,
    )

    private companion object {
        const val CLAVE = "reloj.arranque_respaldo"

        // 10 min de tolerancia para la posición del inicio del arranque.
        const val TOLERANCIA_INICIO_MS = 600_000L
    }
}
