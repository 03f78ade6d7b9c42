package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.api.EmpleadoBreve

/**
 * Estado de la pantalla de agregarme.
 */
data class EstadoAgregarme(
    val nombre: String = "",
    val telefono: String = "",
    val sucursalId: String? = null,
    val horarioId: String? = null,
    // Errores locales, por campo. Vacío si todo está bien.
    val errores: Map<String, String> = emptyMap(),
    val paso: PasoAgregarme = PasoAgregarme.FORMULARIO,
    // Actividad en curso, o null si no hay nada en marcha.
    val progreso: String? = null,
    // Mensaje de error general del formulario, o null si no hay.
    val error: String? = null,
    // Empleado activo al que el alta desplaza, o null si no hay.
    val reemplaza: EmpleadoBreve? = null,
    // Cantidad de pendientes sin enviar, o null si no se sabe.
    val pendientesSinEnviar: Long? = null,
)
