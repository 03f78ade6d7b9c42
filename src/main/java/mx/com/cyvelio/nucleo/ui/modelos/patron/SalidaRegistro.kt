package mx.com.cyvelio.nucleo.ui.modelos.patron

/**
 * Resultado del flujo de registro que la UI necesita saber: iniciar sesión,
 * registrarse o registro cerrado.
 */
enum class SalidaRegistro { INICIAR_SESION, REGISTRARSE, REGISTRO_CERRADO }
