package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.TipoChecada

/**
 * Un registro que se muestra en la UI.
 */
data class Registro(
    val tipo: TipoChecada,
    val instanteMs: Long,
    val zona: TimeZone,
    val folio: Long?,
    val banderas: List<String>,
    val estado: EstadoRegistro,
)
