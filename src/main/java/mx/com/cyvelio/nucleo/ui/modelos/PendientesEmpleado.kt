package mx.com.cyvelio.nucleo.ui.modelos

import mx.com.cyvelio.nucleo.api.ResumenSemanaYo

/**
 * Pendientes del empleado: [ajustes] pendientes ([masAjustes] si hay más)
 * y las [semanas] por revisar.
 */
data class PendientesEmpleado(
    val ajustes: Int,
    val masAjustes: Boolean,
    val semanas: List<ResumenSemanaYo>,
) {
    /** Total de pendientes: ajustes más semanas. */
    val total: Int get() = ajustes + semanas.size
}
