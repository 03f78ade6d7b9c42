package mx.com.cyvelio.nucleo.ausencias

import kotlinx.datetime.LocalDate

/** Un día excluido del conteo, con el motivo: descanso (festivo=null) o festivo con su nombre. */
data class DiaNoCuenta(val fecha: LocalDate, val festivo: String?)
