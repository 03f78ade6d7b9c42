/*
 * Tracks failed face attempts per person as a JSON map under one key. Each entry is an episode
 * with a failure count, a last-attempt time and an optional lockout end. Every method reads the
 * whole map fresh and rewrites it with one entry changed. vigente decides whether a stored entry
 * still counts, and the other methods build on it.
 */
package mx.com.cyvelio.nucleo.rostro

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

import mx.com.cyvelio.nucleo.almacen.AlmacenSeguro
import mx.com.cyvelio.nucleo.almacen.leerOpcional
import mx.com.cyvelio.nucleo.api.jsonNucleo

/**
 * Control persistente de intentos faciales por persona, guardado en
 * [AlmacenSeguro]. La ventana de reinicio [ventanaMs] es de 15 min por defecto.
 */
class ControlIntentosRostro(
    private val almacen: AlmacenSeguro,
    private val clave: String,
    private val nuevoId: () -> String,
    private val ventanaMs: Long = VENTANA_MS,
) {
    private val serializador = MapSerializer(String.serializer(), IntentosRostro.serializer())

    /**
     * Missing or undecodable data reads as an empty map.
     */
    private fun leer(): Map<String, IntentosRostro> =
        almacen.leerOpcional(clave)?.let { runCatching { jsonNucleo.decodeFromString(serializador, it) }.getOrNull() }
            ?: emptyMap()

    private fun guardar(m: Map<String, IntentosRostro>) {
        runCatching { almacen.guardar(clave, if (m.isEmpty()) null else jsonNucleo.encodeToString(serializador, m)) }
    }

    /** Intentos VIGENTES de una persona (respeta la ventana); null si reinició o no hay. */
    fun vigente(persona: String, ahoraMs: Long): IntentosRostro? {
        val actual = leer()[persona] ?: return null
        // While a lockout is set, the window is ignored: the entry counts only until the lockout
        // time passes.
        if (actual.bloqueadoHastaMs != null) {
            // bloqueado sigue vigente hasta que el lockout expire; cae con éxito (exito()) o borrar().
            if (ahoraMs < actual.bloqueadoHastaMs) return actual
        } else if (ahoraMs - actual.ultimoMs in 0..<ventanaMs) {
            // Without a lockout, the entry counts for ventanaMs after the last attempt. With the
            // default 900000, a last attempt at 1000 and now at 900999, it is current; at 901000
            // it is not. A clock earlier than ultimoMs also drops it.
            return actual
        }
        return null
    }

    fun bloqueadoHasta(persona: String, ahoraMs: Long): Long? =
        vigente(persona, ahoraMs)?.bloqueadoHastaMs?.takeIf { ahoraMs < it }

    /** Registra un mismatch real; bloquea al llegar a [maximo] fallos. */
    fun fallo(persona: String, ahoraMs: Long, maximo: Int, bloqueoMs: Long): IntentosRostro {
        var actual = vigente(persona, ahoraMs)
        // An active lockout entry is treated as absent, so the count restarts at 1 under a fresh
        // episode id.
        if (actual?.bloqueadoHastaMs != null) actual = null // no se apila sobre un lockout
        val nuevoFallos = (actual?.fallos ?: 0) + 1
        val id = actual?.episodioId ?: nuevoId()
        // With maximo 3 and bloqueoMs 60000, a third failure at 10000 sets the lockout end to
        // 70000.
        val bloq = if (nuevoFallos >= maximo) ahoraMs + bloqueoMs else null
        val nuevo = IntentosRostro(id, nuevoFallos, ahoraMs, bloq)
        guardar(leer() + (persona to nuevo))
        return nuevo
    }

    /**
     * Registra un INTENTO facial SIN comparación confiable. Suma un fallo igual
     * que un mismatch, pero no crea un bloqueo nuevo: conserva el bloqueo
     * vigente, si lo hay. Arranca o reusa un episodio.
     */
    fun intentoSinComparar(persona: String, ahoraMs: Long): IntentosRostro {
        val actual = vigente(persona, ahoraMs)
        val id = actual?.episodioId ?: nuevoId()
        val nuevo = IntentosRostro(
            episodioId = id,
            fallos = (actual?.fallos ?: 0) + 1,
            ultimoMs = ahoraMs,
            bloqueadoHastaMs = actual?.bloqueadoHastaMs,
        )
        guardar(leer() + (persona to nuevo))
        return nuevo
    }

    /** Éxito → reinicia el episodio de la persona. */
    fun exito(persona: String) {
        val m = leer()
        if (m.containsKey(persona)) guardar(m - persona)
    }

    /**
     * Unlike guardar, a storage failure is returned to the caller instead of swallowed.
     */
    fun borrar(): Result<Unit> = runCatching { almacen.guardar(clave, null) }

    companion object {
        const val VENTANA_MS: Long = 15 * 60 * 1000L
    }
}
