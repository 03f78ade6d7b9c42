/*
 * Platform permission contract: callers check aplica and concedido, then call the launcher from
 * recordarSolicitud with a list of Permiso and react in alTerminar.
 */
package mx.com.cyvelio.nucleo.ui.plataforma

import androidx.compose.runtime.Composable

/**
 * Permisos contextuales del dispositivo.
 *
 * [aplica] distingue "no hace falta" de "todavía no se decide"
 * ([concedido] en falso).
 */
interface GestorPermisos {

    /**
     * Also false when the permission does not apply; check aplica to tell the two cases apart.
     */
    fun concedido(permiso: Permiso): Boolean

    /** Si el permiso tiene sentido en esta versión del sistema. */
    fun aplica(permiso: Permiso): Boolean

    /** Si de la ubicación solo se concedió la aproximada. Falso por defecto. */
    fun soloUbicacionAproximada(): Boolean = false

    /**
     * Recuerda el lanzador de la solicitud de permisos para que sobreviva a
     * recomposiciones; [alTerminar] se llama cuando la solicitud termina.
     */
    @Composable
    fun recordarSolicitud(alTerminar: () -> Unit): (List<Permiso>) -> Unit
}
