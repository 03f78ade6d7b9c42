/*
 * Pairs a day count with its excluded days and splits them by reason each time they are read.
 */
package mx.com.cyvelio.nucleo.ausencias

/** Resultado del conteo con sus exclusiones. */
data class EstimacionDias(val dias: Int, val excluidos: List<DiaNoCuenta>) {
    val festivos: List<DiaNoCuenta> get() = excluidos.filter { it.festivo != null }
    val descansos: Int get() = excluidos.count { it.festivo == null }
}
