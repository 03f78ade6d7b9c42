package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.DisponibilidadHuella

/** Disponibilidad de huella y su estado en esta cuenta. */
data class EstadoHuellaCuenta(
    val disponibilidad: DisponibilidadHuella? = null,
    val activa: Boolean = false,
    val otraCuenta: String? = null,
    val trabajando: Boolean = false,
    val error: String? = null,
    val mensaje: String? = null,
)
