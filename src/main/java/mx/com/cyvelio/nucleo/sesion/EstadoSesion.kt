package mx.com.cyvelio.nucleo.sesion

import mx.com.cyvelio.nucleo.api.EmpleadoBreve
import mx.com.cyvelio.nucleo.api.EmpresaBreve

/** Estados de la sesión del empleado en este teléfono, derivados de la credencial guardada. */
sealed interface EstadoSesion {
    /** El almacén aún no se ha podido leer. */
    data object NoDisponible : EstadoSesion

    /** No hay credencial: el teléfono no está activado. */
    data object SinActivar : EstadoSesion

    /** Hay identidad guardada pero ya no hay refresh token. */
    data class Vencida(
        val empleado: EmpleadoBreve,
        val empresa: EmpresaBreve,
    ) : EstadoSesion

    /** Credencial vigente. */
    data class Activa(
        val empleado: EmpleadoBreve,
        val empresa: EmpresaBreve,
        val dispositivoId: String,
    ) : EstadoSesion
}
