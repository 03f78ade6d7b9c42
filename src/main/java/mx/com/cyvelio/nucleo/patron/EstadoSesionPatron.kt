/*
 * Sealed session states: no session, active with the chosen company membership, role and all
 * memberships, or expired with email and business name.
 */
package mx.com.cyvelio.nucleo.patron

/**
 * Estados posibles de la sesión desde el punto de vista del patrón.
 */
sealed interface EstadoSesionPatron {
    data object SinSesion : EstadoSesionPatron

    data class Activa(
        val email: String,
        val nombre: String?,
        val empresa: MembresiaEmpresa?,
        val rol: Rol?,
        val empresas: List<MembresiaEmpresa>,
    ) : EstadoSesionPatron {
        /**
         * A null rol gives false.
         */
        val esDueno: Boolean get() = rol == Rol.DUENO

        /**
         * Identificador de la sesión formado por el email y la empresa activa.
         */
        val clave: String get() = "$email|${empresa?.empresaId}"
    }

    data class Vencida(
        val email: String,
        val negocio: String?,
    ) : EstadoSesionPatron
}
