package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.Empleado

/**
 * Captura del alta de un empleado.
 * Los desplegables guardan el ID del catálogo, no el nombre.
 */
data class EstadoAltaEmpleado(
    val nombre: String = "",
    val telefono: String = "",
    val sucursalId: String? = null,
    val horarioId: String? = null,
    /** Marca al empleado como solo de kiosco. */
    val soloKiosco: Boolean = false,
    val errores: Map<String, String> = emptyMap(),
    val guardando: Boolean = false,
    val error: String? = null,
    val creado: Empleado? = null,
)
