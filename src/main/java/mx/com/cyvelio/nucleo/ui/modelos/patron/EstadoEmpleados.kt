/*
 * Holds the employee list screen state as an immutable data class whose only logic is the
 * pendiente check and the name filter of the search.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.Empleado

/**
 * pendiente returns false while conTelefono is null, so nobody is flagged before phones load. An
 * id missing from empleados still counts as pending when it has no phone.
 */
data class EstadoEmpleados(
    val empleados: List<Empleado> = emptyList(),
    /** IDs con teléfono registrado; null = aún sin cargar. */
    val conTelefono: Set<String>? = null,
    val conInvitacion: Set<String> = emptySet(),
    val verBajas: Boolean = false,
    val cargando: Boolean = false,
    val error: String? = null,
    val bajando: String? = null,
    val aviso: String? = null,
    /** Texto de la búsqueda por nombre; null = campo cerrado. */
    val busqueda: String? = null,
) {
    /** La lista cargada que muestra la pantalla: los nombres que contienen la búsqueda, sin distinguir mayúsculas. */
    val visibles: List<Empleado>
        get() = empleados.filter { it.nombre.contains(busqueda.orEmpty().trim(), ignoreCase = true) }

    /** Pendiente = sin teléfono registrado, a menos que sea un empleado
     * que solo usa el kiosco. */
    fun pendiente(id: String): Boolean =
        conTelefono != null && id !in conTelefono &&
            empleados.none { it.id == id && it.soloKiosco }
}
