/*
 * Keeps an immutable cache of one employee's check-in history as covered time ranges plus the
 * check-ins themselves. Server answers enter through conRespuesta and locally registered check-ins
 * through conRegistradas, and both finish in recortada, which applies the 35-day and six-range
 * limits. de answers queries from the cache. Every method returns a new copy.
 */
package mx.com.cyvelio.nucleo.checadas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.api.ChecadaServidor
import mx.com.cyvelio.nucleo.api.ResultadoChecada
import mx.com.cyvelio.nucleo.reloj.IsoUtc

/**
 * Copia local del reloj de registros, respaldo del historial.
 *
 * Registra por **rangos** de fechas: cada respuesta del servidor queda como un rango
 * cubierto (`desdeMs..hastaMs`), y las checadas se conservan por su propia fecha.
 * Se muestra la copia más reciente **que abarca** el rango pedido, con su marca de
 * frescura. Se conservan hasta seis rangos y las checadas de los últimos 35 días.
 */
@Serializable
data class CopiaRegistros(
    @SerialName("empleado_id") val empleadoId: String,
    val rangos: List<RangoGuardado> = emptyList(),
    val checadas: List<ChecadaServidor> = emptyList(),
) {
    /**
     * Registra la respuesta de una consulta del historial sobre [desdeMs, hastaMs).
     */
    fun conRespuesta(
        desdeMs: Long,
        hastaMs: Long,
        lista: List<ChecadaServidor>,
        ahoraMs: Long,
    ): CopiaRegistros {
        // Quita las checadas que caen dentro del rango recibido y agrega las nuevas.
        val sinRango = checadas.filterNot { enRango(it, desdeMs, hastaMs) }
        // The new range goes first, and only a range with exactly the same bounds is dropped, so
        // repeating a query refreshes its timestamp while overlapping ranges stay.
        val rangosNuevos = (listOf(RangoGuardado(desdeMs, hastaMs, ahoraMs)) +
            rangos.filterNot { it.desdeMs == desdeMs && it.hastaMs == hastaMs })
        // Server items outside [desdeMs, hastaMs) or with unparsable dates are discarded.
        return copy(
            rangos = rangosNuevos,
            checadas = sinRango + lista.filter { enRango(it, desdeMs, hastaMs) },
        ).recortada(ahoraMs)
    }

    /** Incorpora las checadas registradas cuyo `seq` aún no está en la copia. */
    fun conRegistradas(registradas: List<ResultadoChecada>, ahoraMs: Long): CopiaRegistros {
        val existentes = checadas.map { it.seq }.toMutableSet()
        // add returns false for a seq already seen, which also drops duplicates within
        // registradas, keeping the first.
        val nuevas = registradas.filter { existentes.add(it.seq) }.map(::comoChecada)
        // Returning this unchanged skips pruning when nothing new arrived.
        if (nuevas.isEmpty()) return this
        return copy(checadas = checadas + nuevas).recortada(ahoraMs)
    }

    /**
     * Checadas de [desdeMs, hastaMs) y la marca de la respuesta más reciente que cubre
     * el rango entero, o null si ninguna respuesta lo abarca y no hay checadas en él.
     */
    fun de(desdeMs: Long, hastaMs: Long): CopiaChecadas? {
        // With [0,100) saved at 5 and [0,50) saved at 9, a query for [10,40) picks the range saved
        // at 9 and a query for [10,80) picks the one saved at 5.
        val cubre = rangos
            .filter { it.desdeMs <= desdeMs && it.hastaMs >= hastaMs }
            .maxByOrNull { it.guardadoMs }
        val items = checadas.filter { enRango(it, desdeMs, hastaMs) }.sortedBy { it.seq }
        // A covering range with no items still returns an empty result with its timestamp.
        if (cubre == null && items.isEmpty()) return null
        return CopiaChecadas(items, cubre?.guardadoMs)
    }

    private fun recortada(ahoraMs: Long): CopiaRegistros {
        val desde = ahoraMs - CONSERVAR_MS
        // A range stays if it ends after the cutoff, even if it starts before it.
        val rangosVigentes = rangos
            .filter { it.hastaMs > desde }
            .sortedByDescending { it.guardadoMs }
            .take(MAX_RANGOS)
        // Unparsable dates map to Long.MIN_VALUE, so those check-ins are always dropped.
        val vigentes = checadas.filter { (IsoUtc.parsear(it.ocurridoEn) ?: Long.MIN_VALUE) >= desde }
        return copy(rangos = rangosVigentes, checadas = vigentes)
    }

    companion object {
        /** Rangos más recientes que se conservan. */
        const val MAX_RANGOS = 6

        /** Historia máxima conservada (35 días). */
        const val CONSERVAR_MS: Long = 35L * 24 * 60 * 60 * 1000

        private fun enRango(c: ChecadaServidor, desdeMs: Long, hastaMs: Long): Boolean {
            val t = IsoUtc.parsear(c.ocurridoEn) ?: return false
            return t in desdeMs until hastaMs
        }

        /**
         * Copies the result's fields, fixing origen to "app" and leaving sucursalId null.
         */
        private fun comoChecada(r: ResultadoChecada) = ChecadaServidor(
            id = r.id,
            seq = r.seq,
            tipo = r.tipo,
            origen = "app",
            ocurridoEn = r.ocurridoEn,
            banderas = r.banderas,
            hash = r.hash,
        )
    }
}
