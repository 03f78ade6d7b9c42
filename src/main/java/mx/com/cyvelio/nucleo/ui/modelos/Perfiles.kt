package mx.com.cyvelio.nucleo.ui.modelos

import mx.com.cyvelio.nucleo.patron.EstadoSesionPatron
import mx.com.cyvelio.nucleo.sesion.EstadoSesion

/**
 * Los perfiles del titular: el perfil **empleado** y el perfil **patrón** como
 * dos contextos independientes.
 *
 * [actual] es el perfil seleccionado; puede ser `null`.
 */
data class Perfiles(
    val actual: Perfil?,
    val empleado: EstadoSesion,
    val patron: EstadoSesionPatron,
) {
    /** `true` si el perfil empleado no está en [EstadoSesion.SinActivar]. */
    val hayEmpleado: Boolean get() = empleado !is EstadoSesion.SinActivar

    /** `true` si el perfil patrón no está en [EstadoSesionPatron.SinSesion]. */
    val hayPatron: Boolean get() = patron !is EstadoSesionPatron.SinSesion
}
