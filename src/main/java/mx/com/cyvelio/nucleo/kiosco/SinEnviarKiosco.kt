package mx.com.cyvelio.nucleo.kiosco

import mx.com.cyvelio.nucleo.api.TipoChecada

/** Una checada pendiente de enviar al servidor. */
data class SinEnviarKiosco(
    val idCliente: String,
    val nombreCorto: String?,
    val tipo: TipoChecada?,
    val horaDispositivo: String?,
    val creadaMs: Long,
)
