package mx.com.cyvelio.nucleo

import mx.com.cyvelio.nucleo.api.Problema

/**
 * Errores del núcleo, cada uno con un mensaje para mostrar.
 */
sealed class ErrorNucleo(mensaje: String, causa: Throwable? = null) :
    Exception(mensaje, causa) {

    class SinConexion(causa: Throwable? = null) : ErrorNucleo("Sin conexión con el servidor", causa)

    class RespuestaInvalida(causa: Throwable? = null) : ErrorNucleo("Respuesta inesperada del servidor", causa)

    class Api(val problema: Problema) : ErrorNucleo(problema.mensaje) {
        val status: Int get() = problema.status

        val codigo get() = problema.codigo
    }

    /** No se pudo leer la información guardada en el teléfono. */
    class AlmacenNoDisponible(causa: Throwable? = null) : ErrorNucleo(
        "No se pudo leer la información guardada en este teléfono. Inténtalo de nuevo en un momento.",
        causa,
    )

    /** No se pudo usar la llave de cifrado del teléfono. */
    class Llave(causa: Throwable? = null) : ErrorNucleo("No se pudo usar la llave segura de este teléfono", causa)

    /** No hay sesión guardada. */
    class SinSesion : ErrorNucleo("Esta app aún no está activada. Abre el enlace de invitación que te mandaron.")

    /** El token de invitación no es válido o está mal armado. */
    class EnlaceInvalido : ErrorNucleo("El enlace de invitación no es válido. Pide uno nuevo.")

    /** La sesión guardada ya no sirve. */
    class SesionVencida : ErrorNucleo("Tu sesión terminó. Pide una nueva invitación para activar la app otra vez.")

    // ── Capa patrón ──

    /** No hay sesión de patrón. */
    class SinSesionPatron : ErrorNucleo("Inicia sesión como patrón o supervisor para continuar.")

    /** La sesión de patrón ya no sirve. */
    class SesionPatronVencida : ErrorNucleo("Tu sesión de patrón terminó. Vuelve a iniciar sesión.")

    /** La tablet ya no está activa como kiosco. */
    class KioscoRevocado : ErrorNucleo("Esta tablet ya no está activa como kiosco. El dueño o un supervisor la puede configurar otra vez con su cuenta.")

    /** No hay configuración de kiosco guardada. */
    class SinKiosco : ErrorNucleo("Esta tablet no está configurada como kiosco.")

    /** Salir del modo kiosco con checadas que no llegaron al servidor. */
    class KioscoConPendientes(val cantidad: Int) : ErrorNucleo(
        "En esta tablet hay $cantidad ${if (cantidad == 1) "checada que no llegó" else "checadas que no llegaron"} al servidor. " +
            "Confirma que se borrarán antes de salir del modo kiosco.",
    )

    /** Activar otra cuenta dejaría checadas SIN ENVIAR. */
    class PendientesSinEnviar(val cantidad: Long) : ErrorNucleo(
        "En este teléfono hay $cantidad ${if (cantidad == 1L) "checada" else "checadas"} sin enviar. " +
            "Conéctate a internet para enviarlas antes de activar otra cuenta.",
    )
}
