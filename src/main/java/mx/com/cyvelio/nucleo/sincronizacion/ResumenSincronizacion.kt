package mx.com.cyvelio.nucleo.sincronizacion

import mx.com.cyvelio.nucleo.api.ResultadoChecada

/** Resumen de una corrida. */
data class ResumenSincronizacion(
  val registradas: List<ResultadoChecada>,
  val rechazadas: List<RechazoChecada>,
  val porResolver: Long,
  val detenidaPor: MotivoDetencion?,
  val proximoIntentoMs: Long?,
)
