/*
 * Enumerates every stage of the startup flow as a closed set, so a when over Etapa can be
 * exhaustive. Stages without data are singleton data objects, and stages that need data carry it
 * as data class fields compared by value, so two instances with equal fields count as the same
 * stage.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import mx.com.cyvelio.nucleo.api.EmpleadoBreve

/**
 * Dónde está el empleado en el flujo de arranque.
 */
sealed interface Etapa {
    /**
     * Each data object here is a single instance, matched with is or ==, whose toString prints its
     * own name.
     */
    data object Cargando : Etapa

    data object ConfigurarKiosco : Etapa

    data object Bienvenida : Etapa

    data object Permisos : Etapa

    data object Patron : Etapa

    /** Documentos legales pendientes. */
    data class Documentos(
        val documentos: List<mx.com.cyvelio.nucleo.api.DocumentoLegal>,
    ) : Etapa

    /** Confirmación del registro con su [token]; [reemplaza] es opcional. */
    data class ConfirmarRegistro(
        val token: String,
        val reemplaza: String?,
    ) : Etapa

    /** Activación por [enlace]; [reemplaza] es el empleado que se sustituye, si hay. */
    data class Activacion(
        val enlace: String?,
        val reemplaza: EmpleadoBreve?,
        val cancelable: Boolean,
    ) : Etapa

    data object Kiosco : Etapa

    /** La sesión terminó: conserva el empleado y la empresa. */
    data class SesionTerminada(
        val empleado: EmpleadoBreve,
        val empresa: mx.com.cyvelio.nucleo.api.EmpresaBreve,
    ) : Etapa

    /** Acceso del patrón con su [correo]; [vencida] indica que la sesión venció. */
    data class AccesoPatron(
        val correo: String?,
        val vencida: Boolean,
        val iniciarSesion: Boolean = false,
        val inicio: Boolean = false,
    ) : Etapa

    data object Principal : Etapa
}
