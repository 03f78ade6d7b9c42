/*
 * Keeps reloading the session with capped doubling waits while the state passed in is
 * NoDisponible.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.delay

import mx.com.cyvelio.nucleo.sesion.EstadoSesion

/**
 * Mientras la sesión esté `NoDisponible`, reintenta recargarla con una espera que empieza en 1 s y se
 * duplica hasta un máximo de 30 s. Sale en cuanto la recarga tiene éxito.
 */
suspend fun reintentarSesion(raiz: ModeloRaiz, sesion: EstadoSesion) {
    var espera = 1000L
    // The state check reads the argument, so once the loop starts only a successful reload ends
    // it.
    while (sesion is EstadoSesion.NoDisponible && !raiz.nucleo.sesion.recargar()) {
        delay(espera)
        // The waits run 1, 2, 4, 8, 16 and then 30 s, because 32 s is capped to 30 s.
        espera = (espera * 2).coerceAtMost(30000L)
    }
}
