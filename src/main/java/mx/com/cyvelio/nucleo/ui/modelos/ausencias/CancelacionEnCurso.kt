package mx.com.cyvelio.nucleo.ui.modelos.ausencias

/** La cancelación en curso: qué motivo lleva, si se está enviando y el error, si lo hubo. */
data class CancelacionEnCurso(
   val motivo: String = "",
   val enviando: Boolean = false,
   val error: String? = null,
)
