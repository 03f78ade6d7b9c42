package mx.com.cyvelio.nucleo.ui.modelos.patron

/** Un punto GPS de la sucursal. */
data class PuntoSucursal(
    val lat: Double,
    val lng: Double,
    /** La precisión de la captura, en metros. */
    val precisionM: Double?,
    /** Si el punto es simulado y no viene del GPS. */
    val simulada: Boolean = false,
)
