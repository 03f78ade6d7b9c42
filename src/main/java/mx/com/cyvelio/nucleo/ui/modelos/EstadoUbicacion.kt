package mx.com.cyvelio.nucleo.ui.modelos

import mx.com.cyvelio.nucleo.geo.Ubicacion
import mx.com.cyvelio.nucleo.ui.plataforma.ResultadoUbicacion

/**
 * Estado de la ubicación del dispositivo para "Lugar de registro".
 */
sealed interface EstadoUbicacion {
    /** Se está obteniendo. */
    data object Buscando : EstadoUbicacion

    /** Hay punto GPS. */
    data class Obtenida(
        val ubicacion: Ubicacion,
        /** Cuándo se leyó. */
        val obtenidaMs: Long,
    ) : EstadoUbicacion

    /** No se pudo leer; [motivo] dice por qué. */
    data class NoDisponible(val motivo: ResultadoUbicacion) : EstadoUbicacion
}
