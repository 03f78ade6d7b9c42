/*
 * Immutable state of the kiosk screen: the kiosk's EstadoKiosco, connectivity and unsent-queue
 * counts, sync and time-check flags, a message, the fijacion value and unsent items awaiting
 * delete confirmation. zona is derived on every read, not stored.
 */
package mx.com.cyvelio.nucleo.ui.modelos.kiosco

import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.kiosco.ElementoColaKiosco
import mx.com.cyvelio.nucleo.kiosco.EstadoKiosco
import mx.com.cyvelio.nucleo.kiosco.SinEnviarKiosco
import mx.com.cyvelio.nucleo.ui.plataforma.FijacionKiosco
import mx.com.cyvelio.nucleo.ui.textos.zonaHoraria

/**
 * Estado de la pantalla del modo kiosco. La zona horaria se deriva de la
 * sucursal del kiosco.
 */
data class EstadoPantallaKiosco(
    val kiosco: EstadoKiosco,
    val enLinea: Boolean = true,
    /** Número de elementos aún sin enviar. */
    val porEnviar: Int = 0,
    /** Elementos de la cola que fueron rechazados. */
    val rechazadas: List<ElementoColaKiosco> = emptyList(),
    val sincronizando: Boolean = false,
    val horaInconsistente: Boolean = false,
    val comprobando: Boolean = false,
    val mensaje: String? = null,
    val fijacion: FijacionKiosco? = null,
    val saliendo: Boolean = false,
    /** Elementos sin enviar cuyo borrado debe confirmarse; null si no hay confirmación pendiente. */
    val confirmarBorrado: List<SinEnviarKiosco>? = null,
    val permisosExplicados: Boolean = false,
) {
    /**
     * Only Activo and Revocado carry a sucursal, so only they supply its zone; the other states
     * pass null to zonaHoraria.
     */
    val zona: TimeZone
        get() = zonaHoraria(
            when (val k = kiosco) {
                is EstadoKiosco.Activo -> k.sucursal.zonaHoraria
                is EstadoKiosco.Revocado -> k.sucursal.zonaHoraria
                // With no else branch, any new EstadoKiosco variant must be listed here for this
                // to compile.
                EstadoKiosco.SinConfigurar, EstadoKiosco.NoDisponible -> null
            },
        )
}
