/*
 * A closed set of actions, each carrying the Empleado it targets, so a when over Accion can be
 * exhaustive.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.patron.Empleado

sealed interface Accion {
    data class Opciones(val empleado: Empleado) : Accion
    data class NuevaInvitacion(val empleado: Empleado) : Accion
    data class Baja(val empleado: Empleado) : Accion
}
