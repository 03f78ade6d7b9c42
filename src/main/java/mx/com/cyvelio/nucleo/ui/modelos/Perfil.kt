package mx.com.cyvelio.nucleo.ui.modelos

/** Rol activo de la sesión. */
enum class Perfil { PATRON, EMPLEADO }
