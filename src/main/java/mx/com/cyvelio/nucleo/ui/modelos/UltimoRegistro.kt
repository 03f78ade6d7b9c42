package mx.com.cyvelio.nucleo.ui.modelos

import mx.com.cyvelio.nucleo.api.TipoChecada

/**
 * La última checada del empleado.
 */
data class UltimoRegistro(val tipo: TipoChecada, val instanteMs: Long)
