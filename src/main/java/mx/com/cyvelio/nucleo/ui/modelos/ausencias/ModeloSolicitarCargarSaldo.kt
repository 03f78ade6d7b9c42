/*
 * Fetches the employee's vacation balance from nucleo.ausencias, running the call inside intento.
 */
package mx.com.cyvelio.nucleo.ui.modelos.ausencias

import mx.com.cyvelio.nucleo.api.SaldoVacaciones

/** Saldo de vacaciones del empleado. */
suspend fun ModeloSolicitar.cargarSaldo(): SaldoVacaciones? {
    return intento { nucleo.ausencias.saldo() }
}
