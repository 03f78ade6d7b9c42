/*
 * Holds the company, its branches and its schedules, and resolves each branch's name and time zone
 * from the loaded list.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.patron.Empresa
import mx.com.cyvelio.nucleo.patron.Horario
import mx.com.cyvelio.nucleo.patron.Sucursal
import mx.com.cyvelio.nucleo.ui.textos.zonaHoraria

data class EstadoNegocio(
    val empresa: Empresa? = null,
    /** null = sin cargar; [] = cargado y vacío. */
    val sucursales: List<Sucursal>? = null,
    /** null = sin cargar; [] = sin horarios. */
    val horarios: List<Horario>? = null,
    val cargando: Boolean = false,
    val error: String? = null,
) {
    val zonaEmpresa: TimeZone get() = zonaHoraria(empresa?.zonaHoraria)
    /**
     * Falls back to the company zone when sucursales is unloaded, the id is not found, or the
     * branch's zone is empty.
     */
    fun zonaDe(sucursalId: String): TimeZone? =
        sucursales?.find { it.id == sucursalId }?.zonaHoraria?.takeUnless { it.isBlank() }
            ?.let { zonaHoraria(it) } ?: zonaEmpresa
    fun nombreSucursal(id: String): String? = sucursales?.find { it.id == id }?.nombre
    /**
     * False while sucursales is null; true only once an empty list has loaded.
     */
    val sinSucursales: Boolean get() = sucursales?.isEmpty() == true
    val soloLectura: Boolean get() = empresa?.soloLectura == true
}
