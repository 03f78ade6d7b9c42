package mx.com.cyvelio.nucleo.ui.modelos.ausencias

import mx.com.cyvelio.nucleo.api.Ausencia
import mx.com.cyvelio.nucleo.api.Solicitud
import mx.com.cyvelio.nucleo.ausencias.AvanceSolicitud
import mx.com.cyvelio.nucleo.ausencias.PasoAvance

/** El estado de la pantalla: el dato, lo que se carga, el error y la cancelación en curso. */
data class EstadoDetalleSolicitud(
   val solicitud: Solicitud? = null,
   val ausencia: Ausencia? = null,
   val cargando: Boolean = true,
   val error: String? = null,
   val cancelacion: CancelacionEnCurso? = null,
   /** Mensaje breve para mostrar en la pantalla. */
   val aviso: String? = null,
) {
   /** La línea de tiempo (`AvanceSolicitud`). Vacía mientras no hay solicitud. */
   val pasos: List<PasoAvance>
      get()= solicitud?.let { AvanceSolicitud.pasos(it) }.orEmpty()

   /** Solo una solicitud pendiente se puede cancelar. */
   val puedeCancelar: Boolean
      get()= solicitud?.pendiente == true

   /** Estado visible: el de la ausencia o, si no lo hay, el de la solicitud. */
   val estado: String?
      get()= ausencia?.estado ?: solicitud?.estado
}
