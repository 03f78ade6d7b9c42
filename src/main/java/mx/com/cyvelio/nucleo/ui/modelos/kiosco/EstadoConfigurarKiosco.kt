/*
 * Immutable state of a stepwise kiosk setup form: the step, credentials, per-field errors, the
 * loaded businesses and branches with the chosen ones, a name, and sending and error flags.
 */
package mx.com.cyvelio.nucleo.ui.modelos.kiosco

import mx.com.cyvelio.nucleo.patron.MembresiaEmpresa
import mx.com.cyvelio.nucleo.patron.Sucursal

/**
 * All defaults describe an empty form that starts on the CUENTA step.
 */
data class EstadoConfigurarKiosco(
    val paso: PasoConfigurar = PasoConfigurar.CUENTA,
    val correo: String = "",
    val password: String = "",
    val verPassword: Boolean = false,
    /** Errores de validación por campo. */
    val errores: Map<String, String> = emptyMap(),
    val negocios: List<MembresiaEmpresa> = emptyList(),
    val negocio: String? = null,
    val sucursales: List<Sucursal> = emptyList(),
    val sucursalId: String? = null,
    val nombre: String = "",
    val enviando: Boolean = false,
    val error: String? = null,
) {
    /** Sucursal cuyo id coincide con [sucursalId], o null si no hay ninguna. */
    val sucursalElegida: Sucursal? get() = sucursales.firstOrNull { it.id == sucursalId }
}
