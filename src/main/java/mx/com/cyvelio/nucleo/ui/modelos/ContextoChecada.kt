package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.SucursalYo
import mx.com.cyvelio.nucleo.geo.Ubicacion

/** Sucursal, ubicación previa y zona horaria para una checada. */
data class ContextoChecada(
    val sucursal: SucursalYo?,
    val ubicacionPrevia: Ubicacion?,
    val zona: TimeZone,
)
