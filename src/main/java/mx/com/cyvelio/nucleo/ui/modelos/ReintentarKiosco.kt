/*
 * Follows the same loop as the session retry, but reloads the kiosk's session while the given
 * kiosk state is NoDisponible.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.delay

import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco

/** Reintento simétrico para el kiosco. */
suspend fun reintentarKiosco(raiz: ModeloRaiz, kiosco: EstadoKiosco) {
    var espera = 1000L
    while (kiosco is EstadoKiosco.NoDisponible && !raiz.nucleo.kiosco.sesion.recargar()) {
        delay(espera)
        espera = (espera * 2).coerceAtMost(30000L)
    }
}
