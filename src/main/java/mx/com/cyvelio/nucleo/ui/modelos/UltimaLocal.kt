package mx.com.cyvelio.nucleo.ui.modelos

import mx.com.cyvelio.nucleo.api.TipoChecada

/**
 * Última checada guardada localmente para un empleado.
 */
data class UltimaLocal(val empleadoId: String, val tipo: TipoChecada, val instanteMs: Long)
