package mx.com.cyvelio.nucleo.kiosco

import mx.com.cyvelio.nucleo.api.EmpresaBreve

/**
 * Estado del kiosco en el dispositivo.
 */
sealed interface EstadoKiosco {

    /** Kiosco sin configurar. */
    data object SinConfigurar : EstadoKiosco

    /** Kiosco activo. */
    data class Activo(
        val kioscoId: String,
        val nombre: String?,
        val sucursal: SucursalKiosco,
        val empresa: EmpresaBreve,
        val dispositivoId: String,
    ) : EstadoKiosco

    /**
     * Kiosco revocado. [sesionTerminada] indica si la sesión ya terminó.
     */
    data class Revocado(
        val nombre: String?,
        val sucursal: SucursalKiosco,
        val empresa: EmpresaBreve,
        val sesionTerminada: Boolean = false,
    ) : EstadoKiosco

    /** Estado del kiosco no disponible. */
    data object NoDisponible : EstadoKiosco
}
