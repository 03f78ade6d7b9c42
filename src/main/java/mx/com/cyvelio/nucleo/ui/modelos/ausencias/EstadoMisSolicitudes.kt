package mx.com.cyvelio.nucleo.ui.modelos.ausencias

import mx.com.cyvelio.nucleo.api.Solicitud
import mx.com.cyvelio.nucleo.ui.modelos.ResumenAusencias

/** El estado de la pantalla: el filtro, la lista cargada y qué está en vuelo. */
data class EstadoMisSolicitudes(
   val soloPendientes: Boolean = false,
   val solicitudes: List<Solicitud> = emptyList(),
   /** Cursor de la siguiente página; null = ya no hay más. */
   val siguienteCursor: String? = null,
   val cargando: Boolean = false,
   val cargandoMas: Boolean = false,
   /** Mensaje de un fallo de carga. */
   val error: String? = null,
   /** Resumen de días de ausencia, si lo hay. */
   val resumen: ResumenAusencias? = null,
   /** Mensaje breve para mostrar en la pantalla; null cuando no hay nada que avisar. */
   val aviso: String? = null,
)
