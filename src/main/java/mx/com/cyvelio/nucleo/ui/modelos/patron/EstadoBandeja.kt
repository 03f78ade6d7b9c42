/*
 * Holds the inbox screen's immutable state. The scope flag and the badge text are recomputed on
 * every read, so callers change the state by copying it with new field values.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.api.Solicitud

/**
 * Estado de la bandeja: las solicitudes del [alcance] elegido (`asignadas` o `todas`), el contador
 * [porDecidir] que alimenta la insignia, y los indicadores de carga, error y aviso.
 */
data class EstadoBandeja(
    val alcance: String = ALCANCE_ASIGNADAS,
    val solicitudes: List<Solicitud> = emptyList(),
    val porDecidir: Int? = null,
    val cargando: Boolean = false,
    val error: String? = null,
    val aviso: String? = null,
) {
    /**
     * This is true only when alcance is exactly "todas"; any other string counts as the assigned
     * scope.
     */
    val verTodas: Boolean get() = alcance == ALCANCE_TODAS

    /** Texto de la insignia de "por decidir" (null si no hay pendientes); a partir de 10 muestra "9+". */
    val insignia: String?
        get() = porDecidir?.takeIf { it > 0 }?.let { if (it > 9) "9+" else it.toString() }

    companion object {
        const val ALCANCE_ASIGNADAS = "asignadas"
        const val ALCANCE_TODAS = "todas"
    }
}
