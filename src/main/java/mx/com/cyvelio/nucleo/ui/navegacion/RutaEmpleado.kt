/*
 * Defines the closed set of employee screen routes as a serializable sealed interface, so each
 * route and its string arguments can be encoded and restored by kotlinx.serialization.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import kotlinx.serialization.Serializable

@Serializable
sealed interface RutaEmpleado {
    @Serializable
    data object Inicio : RutaEmpleado

    @Serializable
    data class Checada(val tipo: String) : RutaEmpleado

    /**
     * lunes defaults to null, so this route can be built with no argument.
     */
    @Serializable
    data class Semana(val lunes: String? = null) : RutaEmpleado

    @Serializable
    data class Solicitar(val clase: String) : RutaEmpleado

    @Serializable
    data object Solicitudes : RutaEmpleado

    @Serializable
    data class DetalleSolicitud(val solicitudId: String) : RutaEmpleado

    @Serializable
    data object FotoDocumento : RutaEmpleado

    @Serializable
    data class Ajustes(val resaltar: String? = null) : RutaEmpleado

    /**
     * Unlike Semana, lunes is required and non-null here.
     */
    @Serializable
    data class FirmarSemana(val lunes: String) : RutaEmpleado

    @Serializable
    data object Registros : RutaEmpleado

    @Serializable
    data object Ayuda : RutaEmpleado
}
