/*
 * Defines the closed set of typed destinations for the Patrón panel, each marked @Serializable so
 * kotlinx.serialization can encode it. Screens that need no arguments are data objects, and
 * screens that need arguments are data classes.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import kotlinx.serialization.Serializable

/**
 * Ruta-tipo para el panel Patrón.
 */
@Serializable
sealed interface RutaPatron {

    @Serializable data object Hoy : RutaPatron

    @Serializable data object Ausencias : RutaPatron

    @Serializable data object Cuenta : RutaPatron

    /**
     * All three arguments are plain strings, so lunes is passed as text exactly as the caller
     * builds it.
     */
    @Serializable
    data class Asistencia(
        val empleadoId: String,
        val nombre: String,
        val lunes: String
    ) : RutaPatron

    /**
     * trasAlta defaults to false, so it is true only when a caller passes true.
     */
    @Serializable
    data class FotoReferencia(
        val empleadoId: String,
        val nombre: String,
        val trasAlta: Boolean = false
    ) : RutaPatron

    @Serializable data object Empleados : RutaPatron

    /**
     * Unlike trasAlta, nueva has no default, so every caller must set it explicitly.
     */
    @Serializable
    data class Invitacion(
        val empleadoId: String,
        val nombre: String,
        val nueva: Boolean
    ) : RutaPatron

    @Serializable data object AltaEmpleado : RutaPatron

    @Serializable data object Negocio : RutaPatron

    @Serializable data object Alertas : RutaPatron

    @Serializable data object Reporte : RutaPatron

    @Serializable data object Agregarme : RutaPatron

    @Serializable data object Organigrama : RutaPatron

    @Serializable data object CalendarioEquipo : RutaPatron

    /**
     * The only argument is the request id.
     */
    @Serializable
    data class DetalleAprobacion(val solicitudId: String) : RutaPatron
}
